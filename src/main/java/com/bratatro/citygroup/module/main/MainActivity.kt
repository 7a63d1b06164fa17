/*
 * Serves as the entry screen: it starts an update check, then places a single MainFragment in its
 * frame. The check sends app type and version name to the "common/checkUpdate" endpoint through
 * UpdateAppHttpUtil, and the JSON reply is mapped onto an UpdateAppBean that the update library
 * reads.
 */
package com.bratatro.citygroup.module.main

import android.os.Bundle
import android.support.v4.content.ContextCompat

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.utilitie.update.Callback
import com.bratatro.citygroup.utilitie.update.UpdateAppHttpUtil
import com.bratatro.citygroup.utilitie.update.updateApp
import com.bratatro.citygroup.data.model.CheckUpdate
import com.github.carecluse.superutil.AppUtils
import com.github.carecluse.superutil.JsonUtils
import com.vector.update_app.UpdateAppBean

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_single_frame)

        // The check runs on every creation, including recreation after a configuration change.
        checkUpdate()

        //多次打开只创建1个
        if (findFragment(MainFragment::class.java) == null) {
            loadRootFragment(R.id.fl_container, MainFragment.newInstance())
        }
    }

    private fun checkUpdate() {
        this.updateApp("common/checkUpdate", UpdateAppHttpUtil()) {
            val params = hashMapOf(
                    "appType" to "11",
                    "appVersion" to AppUtils.getAppVersionName(this@MainActivity)
            )
            setParams(params)
            setThemeColor(ContextCompat.getColor(this@MainActivity, R.color.orange))
        }.checkNewApp(Callback().apply {
            // appLevel 0 or 1 marks an update as available, and only 1 makes it mandatory: for
            // example appLevel 1 gives update "Yes" with constraint true, 0 gives "Yes" without
            // constraint, and 2 gives "No".
            this.parseJson {
                val data = JsonUtils.parseObject(it, CheckUpdate::class.java)
                UpdateAppBean()
                    .setUpdate(if (data.appLevel == 0 || data.appLevel == 1) "Yes" else "No")
                    .setNewVersion(data.appVersion)
                    .setApkFileUrl(data.appUrl)
                    .setUpdateLog(data.updateDescription)
                    .setConstraint(data.appLevel == 1)
            }
        })
    }

}
