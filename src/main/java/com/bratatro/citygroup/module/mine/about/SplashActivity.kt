/*
 * Decides where the app goes after the splash screen: to the guide on first install or after an
 * upgrade, otherwise to the main screen. Either route waits until at least one second has passed
 * since init.
 */
package com.bratatro.citygroup.module.mine.about

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.module.main.MainActivity
import com.github.carecluse.superutil.AppUtils
import com.github.carecluse.superutil.SPUtils

class SplashActivity : BaseActivity() {

    private val handler: Handler by lazy { Handler() }
    private var endTime = 0L

    @SuppressLint("CheckResult")
    override fun init(savedInstanceState: Bundle?) {

        // The deadline is set before any checks, so time spent in isShowGuide counts toward the
        // one second.
        endTime = System.currentTimeMillis() + 1000

        isShowGuide()

    }

    private fun isShowGuide() {
        val versionCode = AppUtils.getAppVersionCode(this)
        // Defaults to -1 when nothing is stored, so any real version code counts as new. For
        // example, stored 5 and installed 6 shows the guide, while equal codes go to MainActivity.
        val sharedVersionCode: Int = SPUtils.getInt("version_code", -1)
        // 首次安装或升级app后显示引导页
        if (versionCode > sharedVersionCode) {
            // Saved before the guide is shown, so leaving the guide early still skips it on the
            // next launch.
            SPUtils.put("version_code", versionCode)

            // Waits only for what remains of the second; if the deadline has already passed, the
            // delay is 0.
            handler.postDelayed({
                startActivity(Intent(this, GuideActivity::class.java))
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }, Math.max(0, endTime - System.currentTimeMillis()))
        } else {
            handler.postDelayed({
                startActivity(Intent(this, MainActivity::class.java))
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }, Math.max(0, endTime - System.currentTimeMillis()))
        }
    }
}
