/*
 * Shows the about screen with the app's version name and an update check. Tapping the check row
 * builds an update manager for the checkUpdate endpoint, sending the app type and current version
 * as parameters. The check then runs with callbacks that show and hide the host activity's
 * progress indicator and toast when nothing new exists. The server's JSON is turned into an
 * UpdateAppBean.
 */
package com.bratatro.citygroup.module.mine.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.CheckUpdate
import com.bratatro.citygroup.utilitie.update.Callback
import com.bratatro.citygroup.utilitie.update.UpdateAppHttpUtil
import com.bratatro.citygroup.utilitie.update.updateApp
import com.github.carecluse.superutil.AppUtils
import com.github.carecluse.superutil.JsonUtils
import com.github.carecluse.superutil.ToastUtils
import com.vector.update_app.UpdateAppBean

import android.support.v4.content.ContextCompat

class SettingFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fgt_setting, container, false)
    }

    override fun initView(view: View) {
        initToolbar("关于我们")

        view.findViewById<LinearLayout>(R.id.ll_check_update).setOnClickListener {
            checkUpdate()
        }

        val textView = view.findViewById<TextView>(R.id.tv_version)
        textView.text = AppUtils.getAppVersionName(_mActivity)
    }

    private fun checkUpdate() {
        val updateAppManager =
            _mActivity.updateApp("common/checkUpdate", UpdateAppHttpUtil()) {
                val params = HashMap<String, String>()
                params["appType"] = "11"
                params["appVersion"] = AppUtils.getAppVersionName(_mActivity)
                setParams(params)
                setThemeColor(ContextCompat.getColor(_mActivity, R.color.orange))
            }

        updateAppManager.checkNewApp(Callback().apply {
            onBefore {
                (_mActivity as BaseActivity).showProgress()
            }
            onAfter {
                (_mActivity as BaseActivity).dismissProgress()
            }
            noNewApp {
                ToastUtils.showShortToast("您已经是最新版本了")
            }
            parseJson {
                // appLevel drives two settings: 0 marks an optional update, 1 marks an update that
                // is also constrained, and any other value, such as 2, reports no update.
                val appCheckUpdate = JsonUtils.parseObject(it, CheckUpdate::class.java)
                UpdateAppBean()
                    .setUpdate(if (appCheckUpdate.appLevel == 0 || appCheckUpdate.appLevel == 1) "Yes" else "No")
                    .setNewVersion(appCheckUpdate.appVersion)
                    .setApkFileUrl(appCheckUpdate.appUrl)
                    .setUpdateLog(appCheckUpdate.updateDescription)
                    .setConstraint(appCheckUpdate.appLevel == 1)
            }
        })
    }
}
