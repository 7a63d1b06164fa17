/*
 * Drives a login screen: each request method builds a parameter map, calls a repository, and posts
 * the returned Detailing into a MutableLiveData. For each such result, two switchMap views expose
 * its network state and its data separately. Observers therefore follow whichever Detailing was
 * posted last. Separately, a Handler runs a verification-code countdown that publishes a label
 * every second, and onCleared removes its pending tick.
 */
package com.bratatro.citygroup.module.mine.login

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.os.Handler

import com.bratatro.citygroup.R
import com.bratatro.citygroup.data.model.Agreement
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.repository.CommonRepository
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.LoginRepository
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.request.Result
import com.github.carecluse.superutil.EncryptUtils

import java.util.HashMap

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    private val loginRepository = LoginRepository.getInstance()
    private val commonRepository = CommonRepository.getInstance()


    val agreementResult = MutableLiveData<Detailing<Agreement>>()
    /**
     * switchMap re-subscribes to the networkState of each newly posted Detailing, so only the
     * latest request's state reaches observers and an earlier one stops being forwarded.
     */
    val agreementStatus: LiveData<NetworkState> = Transformations.switchMap(agreementResult) { it.networkState }
    val agreement: LiveData<Agreement> = Transformations.switchMap(agreementResult) { it.data }

    val verifyCodeResult = MutableLiveData<Detailing<Result>>()
    val verifyCodeStatus: LiveData<NetworkState> = Transformations.switchMap(verifyCodeResult) { it.networkState }
    val verifyCode: LiveData<Result> = Transformations.switchMap(verifyCodeResult) { it.data }

    val loginResult = MutableLiveData<Detailing<User>>()
    val loginStatus: LiveData<NetworkState> = Transformations.switchMap(loginResult) { it.networkState }
    val login: LiveData<User> = Transformations.switchMap(loginResult) { it.data }

    val wxLoginResult = MutableLiveData<Detailing<User>>()
    val wxLoginStatus: LiveData<NetworkState> = Transformations.switchMap(wxLoginResult) { it.networkState }
    val wxLogin: LiveData<User> = Transformations.switchMap(wxLoginResult) { it.data }

    val countDownLiveData = MutableLiveData<String>()
    /**
     * Seconds left; the runnable decrements before publishing, so starting from 60 the first label
     * shows 59 and the last shows 0.
     */
    private var countDownTime: Int = 0
    private var isCountDown = false
    /**
     * Handler() binds to the looper of the thread that first reads this property, and every
     * countdown tick runs on that thread.
     */
    private val handler: Handler by lazy {
        Handler()
    }
    // Ticks once per second, publishing the remaining seconds until it reaches zero
    private val countDown = object : Runnable {
        override fun run() {
            if (countDownTime > 0) {
                countDownTime--
                countDownLiveData.postValue(
                    getApplication<Application>().getString(
                        R.string.number_second,
                        countDownTime
                    )
                )
                // Rescheduling itself keeps the tick going; once the count reaches zero it stops
                // rescheduling and restores the send-code label.
                handler.postDelayed(this, 1000L)
            } else {
                isCountDown = false
                countDownLiveData.postValue(getApplication<Application>().getString(R.string.send_verify_code))
            }
        }
    }

    fun requestVerifyCode(phone: String) {
        val paramsMap = HashMap<String, String>()
        paramsMap["phone"] = phone
        paramsMap["type"] = "5"
        verifyCodeResult.postValue(loginRepository.sendSms(paramsMap))
    }

    fun requestLogin(phone: String, passWord: String?, smsCode: String?) {
        val paramsMap = HashMap<String, String>()
        paramsMap["phone"] = phone
        passWord?.let {
            // Only a present password is hashed with MD5 before sending; a null password leaves
            // the key out of the map entirely.
            paramsMap["password"] = EncryptUtils.encryptMD5ToString(passWord)
        }
        smsCode?.let {
            paramsMap["code"] = smsCode
        }
        paramsMap["type"] = "0"
        loginResult.postValue(
            loginRepository.login(
                !passWord.isNullOrBlank(),
                paramsMap
            )
        )
    }

    fun requestWxLogin(openId: String) {
        val paramsMap = HashMap<String, String>()
        paramsMap["openid"] = openId
        paramsMap["type"] = "0"
        wxLoginResult.postValue(loginRepository.wxLogin(paramsMap))
    }

    fun requestAgreement(type: Int) {
        agreementResult.postValue(commonRepository.requestAgreement(type))
    }

    fun codeCountDown() {
        // A result delivered again while the countdown runs (a turned screen) leaves it running.
        if (isCountDown) return
        countDownTime = 60
        isCountDown = true
        // post runs the first tick at once instead of waiting a second, so the label changes as
        // soon as the countdown starts.
        handler.post(countDown)
    }

    fun cacheUser(user: User) {
        loginRepository.cacheUser(user)
    }

    override fun onCleared() {
        // Removing the pending tick keeps the countdown from running after the ViewModel is
        // cleared.
        handler.removeCallbacks(countDown)
    }
}
