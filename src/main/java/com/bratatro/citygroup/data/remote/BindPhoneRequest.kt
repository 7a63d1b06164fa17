/*
 * Sends a phone-binding request built from a caller-supplied parameter map and publishes the
 * returned User and the call's network state through LiveData. requestBind stores the map, posts
 * LOADING, and then on the main thread posts LOADED with the user or an error state.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.MineService
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BindPhoneRequest {
    /**
     * Holds the last map passed to requestBind and stays null until the first call.
     */
    private var paramsMap: Map<String, Any>? = null
    private val resultLiveData = MutableLiveData<User>()
    private val networkState = MutableLiveData<NetworkState>()
    /**
     * Every call returns this one shared Detailing. Its callback reruns requestBind with the
     * stored map and does nothing while paramsMap is still null.
     */
    var detailing = Detailing(resultLiveData,
            networkState) { paramsMap?.let { requestBind(it) } }

    @SuppressLint("CheckResult")
    fun requestBind(paramsMap: Map<String, Any>): Detailing<User> {

        this@BindPhoneRequest.paramsMap = paramsMap

        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(MineService::class.java)
                .bindPhone(paramsMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    resultLiveData.postValue(it)
                }, {
                    networkState.postValue(NetworkState.error(it))
                })

        return detailing
    }
}
