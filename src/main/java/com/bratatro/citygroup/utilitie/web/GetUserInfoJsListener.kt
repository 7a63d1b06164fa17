/*
 * Answers the page's "getUserInfo" request: any listener registered for this AgentWeb sees the
 * event first, then the cached User is copied into a WebUser and sent as JSON to the page's
 * callback.
 */
package com.bratatro.citygroup.utilitie.web

import android.util.SparseArray
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.data.model.WebUser
import com.github.carecluse.superutil.CacheDoubleUtils
import com.github.carecluse.superutil.JsonUtils
import com.just.agentweb.AgentWeb

class GetUserInfoJsListener : LeJavaScriptListener {

    /**
     * Holds one listener per AgentWeb, keyed by its hashCode; a later put for the same instance
     * replaces the earlier one.
     */
    private val mTypeListenerMap: SparseArray<LeJavaScriptListener> = SparseArray()


    companion object {

        var SELF_LISTENER_TYPE = "getUserInfo"
            private set

        val instance: GetUserInfoJsListener by lazy {
            GetUserInfoJsListener()
        }
    }

    /**
     * A null listener is ignored and leaves any earlier registration in place.
     */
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
            // The registered listener's return value is discarded; only the user JSON below
            // reaches the page.
            mTypeListenerMap[webView.hashCode()]?.let {
                it.onWebPageEvent(webView, type, data)
            }
        }
        val user = WebUser()
        var userData = CacheDoubleUtils.getInstance().getParcelable<User>("user_info", User.CREATOR)
        userData?.let {
            // A null userId becomes 0 and null strings become empty; with no cached user, the
            // WebUser keeps its own defaults.
            user.guid = it.userId?.toLong() ?: 0
            user.token = it.token ?: ""
            user.userAvatar = it.avatar ?: ""
            user.userName = it.nickName ?: ""
        }
        webView.jsAccessEntrace.quickCallJs(data.callback, JsonUtils.toJSONString(user))
        return ""
    }
}
