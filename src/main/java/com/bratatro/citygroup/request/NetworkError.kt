/*
 * Turns request outcomes into UI feedback and handles expired sessions. statusWithProgress and
 * statusWithRefresh show or hide a loading indicator based on a NetworkState and forward any
 * throwable to error. error maps the throwable to a RetrofitException code and shows its message
 * as a toast. On a token error, it also opens the login screen and calls cleanData, which signs
 * out of analytics and push, clears caches, files, the cached user and saved search keywords, and
 * posts a user change event.
 */
package com.bratatro.citygroup.request

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.data.model.SearchKeyword
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.eventbus.UserInfoChangeEvent
import com.bratatro.citygroup.module.mine.login.LoginActivity
import com.bratatro.citygroup.repository.NetworkState
import com.github.carecluse.superutil.CacheDoubleUtils
import com.github.carecluse.superutil.CleanUtils
import com.github.carecluse.superutil.ToastUtils
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import io.objectbox.BoxStore
import org.greenrobot.eventbus.EventBus

object NetworkError {

    fun error(
        context: Context?,
        throwable: Throwable?
    ) {
        // With a null throwable there is nothing to report, so the call does nothing.
        throwable ?: return
        val retrofitException = RetrofitException.retrofitException(throwable)
        when (retrofitException.code) {
            RetrofitException.ERROR.UNKNOWN, RetrofitException.ERROR.PARSE_ERROR,
            RetrofitException.ERROR.NETWORK_ERROR, RetrofitException.ERROR.HTTP_ERROR,
            RetrofitException.ERROR.SSL_ERROR -> {
                ToastUtils.showShortToastSafe(retrofitException.message ?: "")
            }
            // This code is swallowed entirely, with no toast and no navigation.
            Result.FUTILITY_DATA_ERROR -> {
            }
            // Login is started before cleanup. Any exception from cleanData is caught and printed,
            // so a failed cleanup cannot break error handling.
            Result.USER_TOKEN_ERROR -> {
                ToastUtils.showShortToastSafe(retrofitException.message ?: "")
                // Without a context the login screen is skipped, but cleanData still runs.
                context?.let {
                    it.startActivity(Intent(it, LoginActivity::class.java))
                }
                try {
                    cleanData(context)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else -> {
                ToastUtils.showShortToastSafe(retrofitException.message ?: "")
            }
        }

    }

    fun statusWithProgress(
        context: Context?,
        status: NetworkState?
    ) {
        context ?: return
        // NetworkState is a data class, so this comparison is structural and any RUNNING state
        // with a null throwable counts as loading.
        if (status == NetworkState.LOADING) {
            // Only BaseActivity contexts get a progress dialog; other contexts get error handling
            // only.
            if (context is BaseActivity) {
                context.showProgress()
            }
        } else {
            if (context is BaseActivity) {
                context.dismissProgress()
            }
        }
        status?.throwable?.let {
            error(context, it)
        }
    }

    fun statusWithRefresh(
        refreshLayout: SwipeRefreshLayout?,
        context: Context?,
        status: NetworkState?
    ) {
        // Returns before touching refreshLayout when context is null, so the spinner is left as it
        // was.
        context ?: return
        // Any status other than loading, including null, stops the refresh animation.
        refreshLayout?.isRefreshing = status == NetworkState.LOADING
        status?.throwable?.let {
            error(context, it)
        }
    }

    /**
     * 清理本地数据
     */
    fun cleanData(context: Context?) {
        // The push alias is removed first because unregisterUmeng reads the push token from
        // user_info, which is deleted a few steps later.
        unregisterUmeng(context)
        CleanUtils.cleanInternalCache()
        CleanUtils.cleanExternalCache()
        CleanUtils.cleanInternalFiles()
        CacheDoubleUtils.getInstance().remove("user_info")
        // Removes every saved search keyword from the default ObjectBox store.
        BoxStore.getDefault()
            .run {
                boxFor(SearchKeyword::class.java).removeAll()
            }
        // Subscribers receive an event carrying a null user.
        EventBus.getDefault()
            .post(UserInfoChangeEvent(null))
    }

    private fun unregisterUmeng(context: Context?) {
        MobclickAgent.onProfileSignOff()
        val pushAgent = PushAgent.getInstance(BaseApplication.getInstance())
        val pushToken = CacheDoubleUtils.getInstance()
            .getParcelable("user_info", User.CREATOR)?.pushToken ?: ""
        // The alias falls back to an empty string when no user or token is cached, and the
        // callback ignores the result.
        pushAgent.deleteAlias(pushToken, "GROUP_UID", UTrack.ICallBack { _, _ -> })
        // Notifications are cancelled only when the context is an Activity.
        if (context is Activity) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
        }
    }
}
