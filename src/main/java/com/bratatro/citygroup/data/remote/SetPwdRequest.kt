/*
 * Sends a password-setting request through MineService on an IO thread. It reports the outcome
 * through two LiveData fields: one holds the Result and one holds the LOADING, LOADED or error
 * state. Every call returns the same detailing object, whose block repeats the request with the
 * most recently stored parameter map.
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
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SetPwdRequest {

    private val resultLiveData = MutableLiveData<Result>()

    private val networkState = MutableLiveData<NetworkState>()

    /**
     * Built once per instance. The block reads paramsMap only when it runs, so before the first
     * requestSetPwd call it does nothing.
     */
    var detailing = Detailing<Result>(resultLiveData,networkState){
        paramsMap?.apply {
            requestSetPwd(this)
        }
    }

    private var paramsMap: Map<String,Any>? = null

    @SuppressLint("CheckResult")
    fun requestSetPwd(paramsMap: Map<String,Any>): Detailing<Result>{
        // Stored before sending so that the retry block reuses exactly these parameters.
        this.paramsMap = paramsMap
        networkState.postValue(NetworkState.LOADING)
        val service = RetrofitManager.getRetrofit().create(MineService::class.java)

        service.setPwd(paramsMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe( Consumer {
                    networkState.postValue(NetworkState.LOADED)
                    resultLiveData.postValue(it)
                }, Consumer {
                    networkState.postValue(NetworkState.error(it))
                })

        return detailing
    }
}
