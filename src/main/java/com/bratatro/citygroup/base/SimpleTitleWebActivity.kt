/*
 * Shows one web page or an HTML string under a toolbar, with JavaScript bridges for user info,
 * image picking and sharing. initAction fixes the order: toolbar, web views, optional fixed title,
 * listener registration, then loading. onActivityResult passes results on to the image listener,
 * and onDestroy releases the share and JavaScript hooks.
 */
package com.bratatro.citygroup.base

import android.content.Intent
import android.text.TextUtils
import android.widget.TextView

import com.bratatro.citygroup.R
import com.bratatro.citygroup.utilitie.web.ChoseImageJsListener
import com.bratatro.citygroup.utilitie.web.GetUserInfoJsListener
import com.bratatro.citygroup.utilitie.web.JsManager
import com.bratatro.citygroup.utilitie.web.ShareAppJsListener
import com.just.agentweb.AgentWeb
import com.umeng.socialize.UMShareAPI

/**
 * 这个类只允许体现纯web特性只显示web页面，其他功能需要自定义继承baseWebActivity
 * url: 网址
 * title：标题-当title不设置的时候标题会显示web页面的标签
 * content：html数据
 */
open class SimpleTitleWebActivity : BaseWebActivity() {

    override fun initView() {
        setContentView(R.layout.act_simple_web)
    }

    override fun initAction() {
        initToolbar(getString(R.string.app_name))
        initWebViews()
        val title = intent.getStringExtra(EXTRAS_TITLE)
        // A non-empty title extra pins the toolbar title; otherwise the app name set by
        // initToolbar is shown first.
        if (!TextUtils.isEmpty(title)) {
            useWebTitle = false
            toolbar?.apply {
                findViewById<TextView>(R.id.tv_title)?.text = title
            }
        }

        webView?.run {
            this@SimpleTitleWebActivity.registerListener(this)
        }

        val url = intent.getStringExtra(EXTRAS_URL)
        val content = intent.getStringExtra(EXTRAS_CONTENT)
        // Non-blank content is loaded as UTF-8 HTML and the url extra is ignored; otherwise
        // preAgentWeb.go(url) loads the URL and its returned AgentWeb replaces webView.
        if (content != null && !content.isBlank()) {
            webView?.urlLoader?.loadData(content, "text/html; charset=UTF-8", null)
        } else {
            webView = preAgentWeb.go(url)
        }
    }

    private fun registerListener(webView: AgentWeb) {
        JsManager.setJsReuseListener(webView, GetUserInfoJsListener.SELF_LISTENER_TYPE, null)//获取个人信息
        JsManager.setJsReuseListener(webView, ChoseImageJsListener.SELF_LISTENER_TYPE, null)//选择/拍摄 图片
        JsManager.setJsReuseListener(webView, ShareAppJsListener.SELF_LISTENER_TYPE, null)//分享
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is also passed to ChoseImageJsListener so that a picked or
        // captured image can reach the page.
        ChoseImageJsListener.instance.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onDestroy() {
        UMShareAPI.get(this).release()

        webView?.run {
            // Removes the JavaScript listeners registered in initAction before the activity is
            // torn down.
            JsManager.unRegistListener(this)
        }
        super.onDestroy()
    }

    companion object {

        const val EXTRAS_URL = "url"
        const val EXTRAS_TITLE = "title"
        const val EXTRAS_CONTENT = "content"
    }


}
