/*
 * Holds the state for changing a password. Each request posts a repository result holder into a
 * MutableLiveData, and switchMap exposes that holder's network state and data as separate
 * LiveData, so observers always follow the newest request. It also runs a 60-second countdown on a
 * Handler and posts one text per second to countDownLiveData. isCountDown stops overlapping runs,
 * and onCleared removes pending ticks.
 */
package com.bratatro.citygroup.module.mine.password

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.os.Handler
import com.bratatro.citygroup.R
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.LoginRepository
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.request.Result

/**
 * @Decription 修改密码
 */
class ChangePwdViewModel(application: Application) : AndroidViewModel(application) {

    private val mineRepository by lazy { MineRepository.getInstance() }
    private val loginRepository = LoginRepository.getInstance()

    //修改结果
    val changePwdResult = MutableLiveData<Detailing<Result>>()
    /**
     * With switchMap, posting a new Detailing makes observers drop the previous request's LiveData
     * and follow the new one.
     */
    val changePwdStatus: LiveData<NetworkState> =
        Transformations.switchMap(changePwdResult, { it.networkState })
    val changePwd: LiveData<Result> = Transformations.switchMap(changePwdResult, { it.data })

    //验证码结果
    val verifyCodeResult = MutableLiveData<Detailing<Result>>()
    val verifyCodeStatus: LiveData<NetworkState> =
        Transformations.switchMap(verifyCodeResult, { it.networkState })
    val verifyCode: LiveData<Result> = Transformations.switchMap(verifyCodeResult, { it.data })

    //请求验证码
    fun requestVerifyCode(phone: String) {
        val param = mapOf(
            "phone" to phone,
            "type" to "4"
        )
        // The repository call runs here; postValue hands its holder to observers later on the main
        // thread.
        verifyCodeResult.postValue(loginRepository.sendSms(param))
    }

    //修改密码
    fun changePwd(userId: Int, password: String, code: String) {
        changePwdResult.postValue(mineRepository.changePwd(userId, password, code))
    }

    val countDownLiveData = MutableLiveData<String>()
    private var countDownTime: Int = 0
    private var isCountDown = false
    /**
     * Created on first use, on the main thread (codeCountDown from a LiveData observer, or
     * onCleared), so ticks run on the main looper.
     */
    private val handler by lazy { Handler() }
    fun codeCountDown() {
        // A result delivered again while the countdown runs leaves it running.
        if (isCountDown) return
        countDownTime = 60
        isCountDown = true
        handler.post(countDown)
    }

    override fun onCleared() {
        // Drops any queued tick so the runnable does not keep posting after the view model is
        // cleared.
        handler.removeCallbacks(countDown)
    }

    private val countDown = object : Runnable {
        override fun run() {
            // Example: codeCountDown sets 60, and the first run, posted at once, shows 59. Each
            // second after that shows one less, and the run that finds 0 clears the flag and
            // restores the send text.
            if (countDownTime > 0) {
                countDownTime--
                countDownLiveData.postValue(
                    getApplication<Application>()
                        .getString(R.string.number_second, countDownTime)
                )
                handler.postDelayed(this, 1000)
            } else {
                isCountDown = false
                countDownLiveData.postValue(
                    getApplication<Application>().getString(R.string.send_verify_code)
                )
            }
        }
    }
}
