/*
 * Drives phone binding for the screen. Each request posts a repository Detailing into a
 * MutableLiveData, and switchMap splits it into a NetworkState stream and a data stream that the
 * activity observes. Binding reads the cached user on an IO thread, then builds the request on the
 * main thread from that user, an optional "wx_info" map and the entered phone and code. A
 * Handler-driven 60-second countdown publishes the send button's text. After a bind, updateCache
 * merges the returned user into the cached one and announces the change.
 */
package com.bratatro.citygroup.module.mine.bindphone

import android.annotation.SuppressLint
import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.os.Handler

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.eventbus.UserInfoChangeEvent
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.LoginRepository
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.request.Result
import com.github.carecluse.superutil.CacheDoubleUtils
import com.github.carecluse.superutil.CacheMemoryUtils
import com.umeng.message.PushAgent
import com.umeng.message.UTrack

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import com.elvishew.xlog.XLog
import com.github.carecluse.superutil.ToastUtils
import org.greenrobot.eventbus.EventBus

class BindPhoneViewModel(application: Application) : AndroidViewModel(application) {
    private val loginRepository = LoginRepository.getInstance()

    val bindResult = MutableLiveData<Detailing<User>>()
    /**
     * switchMap follows only the latest Detailing, so a new request detaches observers from the
     * previous one's streams.
     */
    val bindStatus: LiveData<NetworkState> = Transformations.switchMap(bindResult) { it.networkState }
    val bind: LiveData<User> = Transformations.switchMap(bindResult) { it.data }

    val verifyCodeResult = MutableLiveData<Detailing<Result>>()
    val verifyCodeStatus: LiveData<NetworkState> = Transformations.switchMap(verifyCodeResult) { it.networkState }
    val verifyCode: LiveData<Result> = Transformations.switchMap(verifyCodeResult) { it.data }

    val countDownLiveData = MutableLiveData<String>()
    private var isCountDown = false
    private var countDownTime = 0

    /**
     * Handler() binds to the looper of the thread that first reads this property; here that is the
     * main thread, from the activity's observer or onCleared.
     */
    private val handler by lazy { Handler() }

    // Ticks once per second, publishing the remaining seconds until it reaches zero
    private val countDown = object : Runnable {
        override fun run() {
            // Trace: codeCountDown sets 60 and posts at once, so the first run shows 59, and later
            // runs show 58 down to 0 a second apart. The run after 0 takes the else branch about
            // 60 s after the start.
            if (countDownTime > 0) {
                countDownTime--
                countDownLiveData.postValue(getApplication<Application>().getString(R.string.number_second, countDownTime))
                handler.postDelayed(this, 1000)
            } else {
                // Clearing the flag here is what lets a later codeCountDown start a new cycle.
                isCountDown = false
                countDownLiveData.postValue(getApplication<Application>().getString(R.string.send_verify_code))
            }
        }
    }

    fun requestVerifyCode(phone: String) {
        val params = hashMapOf<String, String>(
            "phone" to phone,
            "type" to "1"
        )
        verifyCodeResult.postValue(loginRepository.sendSms(params))
    }

    @SuppressLint("CheckResult")
    fun requestBind(phone: String, code: String) {
        // The cache read runs on the IO scheduler, while the params are built and posted on the
        // main thread.
        Observable.just(CacheDoubleUtils.getInstance())
            .subscribeOn(Schedulers.io())
            .map { it.getParcelable("user_info", User.CREATOR) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // When present, this map's name and iconurl take priority over the cached user's
                // nickName and avatar.
                val wxInfo: Map<String, Any>? = CacheMemoryUtils.getInstance()["wx_info"] as Map<String, Any>?
                val params = mutableMapOf<String, Any>().apply {
                    // Each optional key is added only when its source is non-null. For example, a
                    // cached user with userId 42 and no openid gives userId, code, phone, appType
                    // and any name or avatar keys, but no openid.
                    it?.run {
                        this.userId?.let { this@apply["userId"] = it }
                    }
                    this["code"] = code
                    this["phone"] = phone
                    this["appType"] = 2
                    if (wxInfo != null) {
                        wxInfo["name"]?.let { this["nickName"] = it as String }
                        wxInfo["iconurl"]?.let { this["avatarUrl"] = it as String }
                    } else {
                        it?.run {
                            this.nickName?.let { this@apply["nickName"] = it }
                        }
                        it?.run {
                            this.avatar?.let { this@apply["avatarUrl"] = it }
                        }
                    }
                    it?.run {
                        this.openid?.let { this@apply["openid"] = it }
                    }
                }

                bindResult.postValue(loginRepository.bindPhone(params))
            }, {
                // Any exception from the cache read, the mapping or the params building lands
                // here. bindResult is not posted, so the activity's bind observers do not fire.
                ToastUtils.showShortToast("系统错误，请稍后重试！")
            })
    }

    fun codeCountDown() {
        // A result delivered again while the countdown runs (a turned screen) leaves it running.
        if (isCountDown) return
        countDownTime = 60
        isCountDown = true
        handler.post(countDown)
    }

    override fun onCleared() {
        // Drops pending ticks so the runnable stops re-posting once the view model is cleared.
        handler.removeCallbacks(countDown)
    }

    @SuppressLint("CheckResult")
    fun updateCache(user: User) {
        // Alias registration is asynchronous and its outcome is only logged; the cache update
        // below does not wait for it.
        if (!user.pushToken.isNullOrBlank()) {
            PushAgent.getInstance(BaseApplication.getInstance()).addAlias(user.pushToken, "GROUP_UID", object : UTrack.ICallBack {
                override fun onMessage(isSuccess: Boolean, message: String?) {
                    if (isSuccess) {
                        XLog.d("umeng push register alias success,pushToken->${user.pushToken}")
                    } else {
                        XLog.e("umeng push register alias fail,error->$message")
                    }
                }
            })
        }

        // Only these six fields are copied from the server user, so other cached values such as
        // openid are kept.
        val cacheUser = CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR)
        cacheUser?.apply {
            this.userId = user.userId
            this.phone = user.phone
            this.avatar = user.avatar
            this.nickName = user.nickName
            this.pushToken = user.pushToken
            this.token = user.token
        }
        // With no cached user, nothing is stored and no UserInfoChangeEvent is posted.
        cacheUser?.run {
            CacheDoubleUtils.getInstance().put("user_info", this)
            EventBus.getDefault().post(UserInfoChangeEvent(this))
        }
    }
}
