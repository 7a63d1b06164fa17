/*
 * Sends an SMS request to MineService with a caller-built parameter map and exposes the Result and
 * NetworkState as LiveData. A single Detailing is created in init and returned by every call. Each
 * call stores its map so the retry lambda can resend it, then posts LOADING and runs the request
 * on an IO thread, posting LOADED and the Result or an error state.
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

class SendSmsRequest {
    private val resultLiveData = MutableLiveData<Result>()
    private val networkState = MutableLiveData<NetworkState>()
    var detailing: Detailing<Result>
    /**
     * Holds the map from the latest call; retry reads it.
     */
    private var paramsMap: Map<String, String>?= null

    init {
        detailing = Detailing(
                data = resultLiveData,
                networkState = networkState,
                retry = {
                    paramsMap?.let { requestSendSms(it) }
                }
        )
    }

    @SuppressLint("CheckResult")
    fun requestSendSms(paramsMap: Map<String, String>): Detailing<Result> {
        // Saved before the request starts, so a retry after a failure resends exactly these
        // parameters.
        this.paramsMap = paramsMap
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(MineService::class.java).sendSms(paramsMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    resultLiveData.postValue(it)
                }, {
                    networkState.postValue(NetworkState.error(it))
                })

        // The same Detailing instance is returned each time, so observers stay attached across
        // calls and retries.
        return detailing
    }
}
