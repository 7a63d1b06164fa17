/*
 * Base activity that runs a fixed setup sequence from onCreate (init, then the initView and
 * initAction hooks) and offers shared helpers: a lazily built non-cancelable spinner dialog, a
 * press-back-twice-to-exit check and toolbar setup.
 */
package com.bratatro.citygroup.base

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

import com.bratatro.citygroup.R
import com.github.carecluse.superutil.ScreenUtils

import me.yokeyword.fragmentation.SupportActivity

@SuppressLint("Registered")
abstract class BaseActivity : SupportActivity() {

    protected var toolbar: Toolbar? = null
    private val progressDialog by lazy {
        ProgressDialog(this).apply {
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setCancelable(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(savedInstanceState)
    }

    /**
     * An override of init must call super.init, or initView and initAction never run.
     */
    open fun init(savedInstanceState: Bundle?) {
        initView()
        initAction()
    }

    override fun onResume() {
        super.onResume()
        Log.d("CurrentScreen", javaClass.name)
    }

    override fun onDestroy() {
        dismissProgress()
        super.onDestroy()
    }

    protected fun toastBack() {
        val curTime = System.currentTimeMillis()
        // The stored time lives on the application object, so it is shared across activities: with
        // 10000 ms stored, a press at 11500 ms finishes, while one at 12500 ms shows the reminder
        // and stores 12500.
        if (curTime - BaseApplication.getInstance().backTime < 2000) {
            finish()
        } else {
            Toast.makeText(this, R.string.back_remind, Toast.LENGTH_SHORT).show()
            BaseApplication.getInstance().backTime = curTime
        }
    }

    fun showProgress( msg: String? = "请稍后...") {
        // The message updates on every call, but showing and resizing happen only when the dialog
        // is not visible; for example, a 1080 px screen gives an 864 px wide dialog.
        progressDialog.setMessage(msg)
        if (!progressDialog.isShowing) {
            progressDialog.show()
            progressDialog.window?.apply {
                attributes = progressDialog.window?.attributes?.apply {
                    gravity = Gravity.CENTER
                    width = ScreenUtils.getScreenWidth() * 4 / 5
                }
            }
        }

    }

    fun dismissProgress() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    fun initToolbar(title: String) {
        toolbar = findViewById(R.id.toolbar) as Toolbar?
        setSupportActionBar(toolbar)
        // The built-in title is hidden so the tv_title TextView inside the toolbar carries the
        // text.
        supportActionBar?.apply{
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        toolbar?.run {
            setNavigationOnClickListener { onBackPressed() }
            findViewById<TextView>(R.id.tv_title)?.text = title
        }
    }


    protected open fun initView(){}

    protected open fun initAction(){}
}
