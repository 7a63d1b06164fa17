/*
 * Handles the page's "appShare" request. Any listener registered for this AgentWeb sees the event
 * first; then a share panel is shown in the hosting activity. The share parameters are parsed from
 * the event and stored, and the page's callback is called at once with an empty string.
 * shareData() returns the most recently stored parameters, and this object also receives the share
 * outcome callbacks.
 */
package com.bratatro.citygroup.utilitie.web

import android.util.SparseArray
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.utilitie.share.ShareModel
import com.bratatro.citygroup.utilitie.utils.ClassUtil
import com.github.carecluse.superutil.JsonUtils
import com.just.agentweb.AgentWeb
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

class ShareAppJsListener : LeJavaScriptListener, UMShareListener, ShareModel.ShareSponsor {


    /**
     * Created on first use, with this object passed as two of its arguments. Because the instance
     * is a singleton, one ShareModel serves every page, and its context is reset on each request.
     */
    private val shareModel: ShareModel by lazy {
        ShareModel(this, null, this)
    }
    /**
     * One listener per AgentWeb hashCode, replaced by a later put for the same instance.
     */
    private val mTypeListenerMap: SparseArray<LeJavaScriptListener> = SparseArray()

    private var shareData: ShareModel.ShareData = ShareModel.ShareData()

    override fun shareData(): ShareModel.ShareData = shareData

    companion object {

        var SELF_LISTENER_TYPE = "appShare"
            private set

        val instance: ShareAppJsListener by lazy {
            ShareAppJsListener()
        }
    }

    fun setJsListener(webView: AgentWeb, listener: LeJavaScriptListener?) {
        listener?.let {
            mTypeListenerMap.put(webView.hashCode(), it)
        }
    }

    fun unRegisterListener(webView: AgentWeb) {
        mTypeListenerMap.remove(webView.hashCode())
    }

    override fun onWebPageEvent(webView: AgentWeb, type: String, data: WebPageEvent): String {
        if (SELF_LISTENER_TYPE == type) {
            mTypeListenerMap[webView.hashCode()]?.let {
                it.onWebPageEvent(webView, type, data)
            }
        }
        // If the activity cannot be read or cast to BaseActivity, the panel is skipped, but the
        // data is still stored and the callback still fires.
        try {
            shareModel.setContext(ClassUtil.getPrivateParameter(webView, "mActivity") as BaseActivity)
            shareModel.show()
        } catch (e: Exception) {
        }

        // Parsed from the event's params JSON; this replaces the data of any earlier request.
        shareData = JsonUtils.parseObject(data.params, ShareModel.ShareData::class.java)
        webView.jsAccessEntrace.quickCallJs(data.callback, "")
        return ""
    }

    /**
     * The outcome callbacks are empty, so the page hears nothing about success, error or cancel;
     * its callback was already answered.
     */
    override fun onStart(platform: SHARE_MEDIA?) {

    }

    override fun onResult(platform: SHARE_MEDIA?) {
    }

    override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {

    }

    override fun onCancel(platform: SHARE_MEDIA?) {
    }

}
