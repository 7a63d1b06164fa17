/*
 * Hosts an AgentWeb page inside the R.id.webview_layout frame and ties it to the toolbar and the
 * activity lifecycle. initWebViews must run before back presses or page prompts reach the
 * activity, because those paths use webView with !!. Titles the page reports are shown in the
 * toolbar and stacked in titlesCache, so going back pops to the previous title. Back presses can
 * also be offered first to the page's own goBack JavaScript function.
 */
package com.bratatro.citygroup.base

import android.arch.lifecycle.Lifecycle
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import com.bratatro.citygroup.R
import com.bratatro.citygroup.utilitie.utils.ClassUtil
import com.bratatro.citygroup.utilitie.web.JsManager
import com.github.carecluse.superutil.AppUtils
import com.just.agentweb.AgentWeb

/**
 * web页面基类
 */
open class BaseWebActivity : BaseActivity() {

    var webView: AgentWeb? = null
    var refresh: View? = null
    lateinit var preAgentWeb: AgentWeb.PreAgentWeb
    private lateinit var webFrame: FrameLayout
    private val titlesCache = mutableListOf<String>()
    var useWebTitle = true

    fun initWebViews() {
        initToolbar("易乎")
        webFrame = findViewById(R.id.webview_layout) as FrameLayout
        preAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(webFrame, FrameLayout.LayoutParams(-1, -1))
                .useDefaultIndicator(ContextCompat.getColor(this, R.color.orange), 1)
                .setWebChromeClient(object : WebChromeClient() {

                    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String,
                                            result: JsPromptResult): Boolean {
                        // Prompt messages from page JavaScript go to JsManager, and its result
                        // tells the WebView whether the prompt was handled.
                        return JsManager.parseWebPageEvent(webView!!, message, result)
                    }

                    override fun onReceivedTitle(view: WebView, title: String?) {
                        super.onReceivedTitle(view, title)
                        // Every reported title is appended, repeats included, so the stack grows
                        // with each title report.
                        if (title != null && useWebTitle) {
                            toolbar?.findViewById<TextView>(R.id.tv_title)?.text = title
                            addTitleCache(title)
                        }
                    }
                })
                .createAgentWeb()
                .ready()

        // The default user agent gets a suffix with the app version name appended.
        webView = ClassUtil.getPrivateParameter(preAgentWeb, "mAgentWeb") as AgentWeb?
        val webSettings = webView!!.agentWebSettings.webSettings
        val ua = webSettings.userAgentString
        webSettings.userAgentString = ua + " hybrid-" + AppUtils.getAppVersionName(this) + "-android-user"
    }

    private fun addTitleCache(title: String) {
        titlesCache.add(title)
    }

    /**
     * 回退时恢复上一个标题
     */
    fun goBack() {
        // With a single title nothing is popped; for example, [A, B] drops B and shows A.
        if (titlesCache.size > 1) {
            titlesCache.removeAt(titlesCache.lastIndex)
            toolbar?.findViewById<TextView>(R.id.tv_title)?.text = titlesCache.last()
        }
    }

    override fun onBackPressedSupport() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && intent.getBooleanExtra(USE_WEB_PAGE_BACK, false)) {
            // The page's goBack function answers asynchronously. A reply containing webBack means
            // the page handled it, closePage finishes the activity, and any other reply falls back
            // to WebView history.
            webView!!.jsAccessEntrace.quickCallJs("goBack", ValueCallback<String> { s ->
                if (!TextUtils.isEmpty(s)) {
                    if (s.contains("webBack")) {
                        // 网页已自行处理回退
                        return@ValueCallback
                    }
                    if (s.contains("closePage")) {
                        finish()
                        return@ValueCallback
                    }
                }
                // back() returns false when there is no history to go back to, so the activity
                // finishes; otherwise the previous title is restored.
                if (webView != null && !webView!!.back()) {
                    finish()
                } else {
                    goBack()
                }
            })
        } else {
            if (webView != null && !webView!!.back()) {
                // Without the extra, or below KITKAT, only WebView history is used, and an empty
                // history hands the press to the default handling.
                super.onBackPressedSupport()
            } else {
                goBack()
            }
        }

    }

    /**
     * 刷新
     */
    fun refresh() {
        webView?.urlLoader?.reload() // 刷新
    }

    override fun onPause() {
        if (webView != null) {
            webView!!.webLifeCycle?.onPause()
        }
        super.onPause()
    }

    override fun onResume() {
        if (webView != null) {
            webView!!.webLifeCycle?.onResume()
        }
        super.onResume()
    }

    override fun onDestroy() {
        if (webView != null) {
            webView!!.webLifeCycle?.onDestroy()
        }
        super.onDestroy()

    }

    companion object {
        val USE_WEB_PAGE_BACK = "use_web_back"  // 是否使用web页面的返回
    }

    /**
     * 增加时间戳
     */
    fun timeUrl(url: String): String? {
        // For example, a.html gives a.html?time=T, a?x=1 gives a?x=1&time=T, and a?x=1& gives
        // a?x=1&time=T; an empty url is returned unchanged.
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("?")) {
                return if (url.endsWith("&")) {
                    "${url}time=${System.currentTimeMillis()}"
                } else {
                    "$url&time=${System.currentTimeMillis()}"
                }
            } else {
                return "$url?time=${System.currentTimeMillis()}"
            }
        }
        return url
    }
}
