/*
 * Lets the user pick which server the app talks to, then restarts the app. All preset buttons and
 * the custom menu entry go through one confirmation dialog. Confirming calls changeBaseUrl, which
 * writes a base URL and two server flags to shared preferences and refreshes the text field. After
 * a short delay, the app relaunches through SplashActivity in a new task and the current process
 * is killed. Cancelling only restores the field from the stored value, which falls back to the
 * release host when nothing is stored.
 */
package com.bratatro.citygroup.module.mine.about

import android.content.Intent
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.github.carecluse.superutil.SPUtils

class ChangeBaseUrlActivity : BaseActivity(), View.OnClickListener {

    override fun initView() {
        setContentView(R.layout.activity_change_base_url)

        initToolbar("Change Server Host")

        val editText = findViewById<EditText>(R.id.et_current)
        // Shows the stored base URL, or the release host when none has been saved yet, so the
        // field starts as the current setting.
        editText.setText(SPUtils.getString("base_url", "https://www.release-host.example/"))
    }

    override fun initAction() {
        // All eight preset buttons share this activity as their listener, and onClick passes the
        // clicked view on so changeBaseUrl can switch on its id.
        findViewById<Button>(R.id.btn_release).setOnClickListener(this)
        findViewById<Button>(R.id.btn_test).setOnClickListener(this)
        findViewById<Button>(R.id.btn_pre_1).setOnClickListener(this)
        findViewById<Button>(R.id.btn_pre_2).setOnClickListener(this)
        findViewById<Button>(R.id.btn_user_1).setOnClickListener(this)
        findViewById<Button>(R.id.btn_user_2).setOnClickListener(this)
        findViewById<Button>(R.id.btn_user_3).setOnClickListener(this)
        findViewById<Button>(R.id.btn_user_4).setOnClickListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The item is recognised later only by this title in onOptionsItemSelected, so the two
        // strings must stay identical.
        menu?.add("自定义")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.run {
            if (title == "自定义") {
                // Passing null sends changeBaseUrl into its else branch, which saves whatever is
                // typed in the edit field.
                showWarnDlg(null)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        showWarnDlg(v)
    }

    private fun showWarnDlg(v: View?) {
        AlertDialog.Builder(this)
            .setTitle("警告")
            .setMessage("即将重启App，是否继续？")
            .setNegativeButton("取消") { dialog, which ->
                val editText = findViewById<EditText>(R.id.et_current)
                // Cancelling discards any text typed for a custom host by reloading the stored
                // value.
                editText.setText(SPUtils.getString("base_url", "https://www.release-host.example/"))
                dialog.dismiss()
            }
            .setPositiveButton("继续") { dialog, which ->
                dialog.dismiss()
                // Preferences are written before the restart is scheduled, so the relaunched app
                // finds the new host already stored.
                changeBaseUrl(v)
                // The 500 ms delay lets the dialog close and the field update before the process
                // is killed.
                Handler().postDelayed(
                    {
                        restartApp()
                    }, 500
                )
            }
            .show()
    }

    fun changeBaseUrl(v: View?) {
        // Each preset sets base_url and two flags: release hosts set is_release_server true, and
        // named-domain hosts set is_domain_server true. For example, btn_pre_1 writes an address
        // host with release true and domain false. A null view or an unknown id takes the else
        // branch.
        when (v?.id) {
            R.id.btn_release -> {
                SPUtils.put("base_url", "https://www.release-host.example/")
                SPUtils.put("is_release_server", true)
                SPUtils.put("is_domain_server", true)
            }
            R.id.btn_test -> {
                SPUtils.put("base_url", "http://test.release-host.example/")
                SPUtils.put("is_release_server", false)
                SPUtils.put("is_domain_server", true)
            }
            R.id.btn_pre_1 -> {
                SPUtils.put("base_url", "http://203.0.113.20:8889/")
                SPUtils.put("is_release_server", true)
                SPUtils.put("is_domain_server", false)
            }
            R.id.btn_pre_2 -> {
                SPUtils.put("base_url", "http://203.0.113.10:8889/")
                SPUtils.put("is_release_server", true)
                SPUtils.put("is_domain_server", false)
            }
            R.id.btn_user_1 -> {
                SPUtils.put("base_url", "http://172.23.0.233:8080/")
                SPUtils.put("is_release_server", false)
                SPUtils.put("is_domain_server", false)
            }
            R.id.btn_user_2 -> {
                SPUtils.put("base_url", "http://172.23.0.18:8080/")
                SPUtils.put("is_release_server", false)
                SPUtils.put("is_domain_server", false)
            }
            R.id.btn_user_3 -> {
                SPUtils.put("base_url", "http://172.23.0.82:8080/")
                SPUtils.put("is_release_server", false)
                SPUtils.put("is_domain_server", false)
            }
            R.id.btn_user_4 -> {
                SPUtils.put("base_url", "http://172.23.0.234:8080/")
                SPUtils.put("is_release_server", false)
                SPUtils.put("is_domain_server", false)
            }
            else -> {
                val editText = findViewById<EditText>(R.id.et_current)
                // The text is stored exactly as typed, with no validation, so an empty field
                // stores an empty string.
                SPUtils.put("base_url",  editText.text.toString())
                SPUtils.put("is_release_server", false)
                SPUtils.put("is_domain_server", false)
            }
        }

        val editText = findViewById<EditText>(R.id.et_current)
        // Re-reads the value just written so the field shows exactly what was saved.
        editText.setText(SPUtils.getString("base_url"))
    }

    fun restartApp() {
        val intent = Intent(this, SplashActivity::class.java)
        // NEW_TASK together with CLEAR_TASK drops every activity in the old stack, so only the
        // splash screen remains in the new task.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK// 清空原有任务栈，在新任务中启动
        startActivity(intent)
        // Killing the process right after startActivity ends everything the running app holds in
        // memory.
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
