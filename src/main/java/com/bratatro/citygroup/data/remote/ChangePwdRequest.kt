/*
 * Sends a password change for a user along with a code, and reports the server's Result and the
 * network state through LiveData. The arguments become a map body sent on the io scheduler. On the
 * main thread it then posts LOADED with the result, or an error state.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.MineService
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.request.Result
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ChangePwdRequest {
    private val resultLiveData = MutableLiveData<Result>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestChange(
        userId: Int,
        password: String,
        code: String
    ): Detailing<Result> {
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(MineService::class.java)
            .changePwd(hashMapOf<String, Any>().apply {
                put("userId", userId)
                put("password", password)
                put("code", code)
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                networkState.postValue(NetworkState.LOADED)
                resultLiveData.postValue(it)
            }, {
                networkState.postValue(NetworkState.error(it))
            })

        // The callback captures userId, password and code and resends them, so the Detailing holds
        // these values for as long as it is kept.
        return Detailing(resultLiveData, networkState) {
            requestChange(userId, password, code)
        }
    }


}
