/*
 * Fetches an activity id from CommonService before setting up the inherited web page, then answers
 * the page's getActivityId event with that id. The request runs on an IO thread; back on the main
 * thread the result is stored, and doAction runs the parent's setup and registers this activity as
 * the JavaScript listener.
 */
package com.bratatro.citygroup.module.home

import android.annotation.SuppressLint

import com.bratatro.citygroup.api.CommonService
import com.bratatro.citygroup.base.SimpleTitleWebActivity
import com.bratatro.citygroup.data.model.EhuActivity
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import com.bratatro.citygroup.utilitie.web.JsManager
import com.bratatro.citygroup.utilitie.web.LeJavaScriptListener
import com.bratatro.citygroup.utilitie.web.WebPageEvent
import com.just.agentweb.AgentWeb

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class BannerWebActivity : SimpleTitleWebActivity(), LeJavaScriptListener {

    private var activityId = 0L
    private var activityIdRequest: Disposable? = null

    override fun onWebPageEvent(
        webView: AgentWeb,
        type: String,
        event: WebPageEvent
    ): String {
        return when (type) {
            ACTIVITY_LISTENER_TYPE -> {
                // Passes the id to the page's callback as JSON, e.g. {"activityId":42}; every
                // type, matched or not, returns an empty string.
                webView.jsAccessEntrace.quickCallJs(event.callback, "{\"activityId\":$activityId}")
                ""
            }
            else -> ""
        }
    }

    @SuppressLint("CheckResult")
    override fun initAction() {
        // The page is only set up once the activity id has been fetched
        activityIdRequest = RetrofitManager.retrofit
            .create(CommonService::class.java)
            .getActivityId()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ activity: EhuActivity ->
                activityId = activity.activityId
                doAction()
            }, {
                // On failure doAction is never called, so the page is not set up.
                NetworkError.error(this@BannerWebActivity, it)
            })
    }

    override fun onDestroy() {
        // A request still running when the screen goes is dropped, so it sets up no page here.
        activityIdRequest?.dispose()
        super.onDestroy()
    }

    private fun doAction() {
        // Calls the parent's initAction, not this override, so no second request starts.
        super.initAction()
        webView?.let {
            JsManager.setJsListener(it, this)
        }
    }

    companion object {
        const val ACTIVITY_LISTENER_TYPE = "getActivityId"
    }
}
