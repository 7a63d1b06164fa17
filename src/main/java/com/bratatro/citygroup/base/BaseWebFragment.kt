/*
 * Hosts an AgentWeb browser in the fragment's webview_layout and keeps the toolbar title in step
 * with page navigation. initWebViews must run first. It builds preAgentWeb, sets webView, sends
 * JavaScript prompt() calls to JsManager and tags the user agent. Page titles are pushed onto
 * titlesCache and popped on each back step. Back presses go to the page's own goBack script when
 * the arguments ask for it, otherwise to WebView history, and last to the fragment.
 */
package com.bratatro.citygroup.base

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

abstract class BaseWebFragment : com.bratatro.citygroup.base.BaseFragment() {


    /**
     * Set only when the view holds webview_layout; reading it before initWebViews has set it
     * throws.
     */
    lateinit var preAgentWeb: AgentWeb.PreAgentWeb
    var webView: AgentWeb? = null
    var refresh: View? = null

    var useWebTitle = true
    /**
     * Stack of titles in the order they arrived; the last entry is the one on screen.
     */
    private val titlesCache = arrayListOf<String>()

    fun initWebViews(view: View) {
        val webViewLayout = view.findViewById<FrameLayout>(R.id.webview_layout)
        webViewLayout?.run {
            preAgentWeb = AgentWeb.with(this@BaseWebFragment)//传入Activity or Fragment
                    .setAgentWebParent(this, FrameLayout.LayoutParams(-1, -1))//传入AgentWeb的父控件，如果父控件为 RelativeLayout ， 那么第二参数需要传入 RelativeLayout.LayoutParams ,第一个参数和第二个参数应该对应。
                    .useDefaultIndicator(
                            ContextCompat.getColor(_mActivity, R.color.orange),
                            1)// 使用默认进度条
                    .setWebChromeClient(object : WebChromeClient() {
                        override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
                            // Every prompt() from the page goes to JsManager with its message and
                            // result, and the returned boolean tells the WebView whether the
                            // prompt was consumed.
                            return JsManager.parseWebPageEvent(webView!!, message, result)
                        }

                        override fun onReceivedTitle(view: WebView, title: String?) {
                            super.onReceivedTitle(view, title)
                            if (title != null && useWebTitle) {
                                toolbar?.apply {
                                    findViewById<TextView>(R.id.tv_title)?.text = title
                                }
                                addTitleCache(title)
                            }
                        }

                    })
                    .createAgentWeb()//创建AgentWeb
                    .ready()
            // Taken from preAgentWeb through ClassUtil, so webView exists before any URL is
            // loaded; the lines below need it to be non-null.
            webView = ClassUtil.getPrivateParameter(preAgentWeb, "mAgentWeb") as AgentWeb?

            webView!!.getAgentWebSettings().getWebSettings().run {
                // Appends " hybrid-<versionName>-android-user" and keeps the WebView's default
                // agent text.
                this.userAgentString = "${this.userAgentString} hybrid-" +
                        "${AppUtils.getAppVersionName(_mActivity)}-android-user"
            }
        }


    }

    private fun addTitleCache(title: String) {
        titlesCache.add(title)
    }

    fun goBack() {
        // Pops only while more than one title is kept, so the first page's title always stays; for
        // example, [A, B, C] becomes [A, B] and the toolbar shows B.
        if (titlesCache.size > 1) {
            titlesCache.removeAt(titlesCache.lastIndex)
            toolbar?.apply {
                findViewById<TextView>(R.id.tv_title)?.text = titlesCache.last()
            }
        }
    }

    override fun onBackPressedSupport(): Boolean {
        // 跳转到详情的webFragent需要自己监听返回，并且返回给app调用js方法
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (arguments != null && arguments!!.getBoolean(USE_WEB_PAGE_BACK)) {
                // The page replies later, on this callback. "webBack" means the page handled the
                // press, and "closePage" pops this fragment. Any other reply, empty included,
                // steps back in WebView history, or pops when there is no history left.
                webView?.jsAccessEntrace?.quickCallJs("goBack", ValueCallback<String?> {
                    if (!TextUtils.isEmpty(it)) {
                        // webBack表示网页自行处理返回
                        if (it!!.contains("webBack")) {
                            return@ValueCallback
                        }
                        // closePage表示需要关闭当前页面
                        if (it.contains("closePage")) {
                            pop()
                            return@ValueCallback
                        }
                    }

                    if (!webView!!.back()) pop()
                    else goBack()
                })
                // Consumed at once, because the decision is made later in the callback.
                return true
            }
        }
        // WebView history is tried first; the fragment's default handling runs only when the page
        // cannot go back.
        if (webView?.back() == false) {
            return super.onBackPressedSupport()
        } else {
            goBack()
            return true
        }
    }

    fun refresh() {
        webView?.urlLoader?.reload() //刷新
    }

    override fun onPause() {
        webView?.webLifeCycle?.onPause() //暂停
        super.onPause()
    }

    override fun onResume() {
        webView?.webLifeCycle?.onResume() //恢复
        super.onResume()
    }

    override fun onDestroy() {
        webView?.apply {
            this.webLifeCycle.onDestroy()
            JsManager.unRegistListener(webView!!)
        }
        super.onDestroy()
    }

    /**
     * Adds a time parameter in milliseconds. 'a' becomes 'a?time=N', 'a?b=1' becomes
     * 'a?b=1&time=N', and 'a?b=1&' becomes 'a?b=1&time=N'. An empty url is returned unchanged.
     */
    fun timeUrl(url: String): String? {
        var newUrl = url
        if (!TextUtils.isEmpty(newUrl)) {
            if (newUrl.contains("?")) {
                if (newUrl.endsWith("&")) {
                    newUrl += "time=" + System.currentTimeMillis()
                } else {
                    newUrl += "&time=" + System.currentTimeMillis()
                }
            } else {
                newUrl += "?time=" + System.currentTimeMillis()
            }

        }
        return newUrl
    }

    companion object {
        /**
         * 带入的webbundle是否需要处理回退到原生
         */
        val USE_WEB_PAGE_BACK = "use_web_back"
    }

}
