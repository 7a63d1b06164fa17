/*
 * Sends a logout call for a token through MineService on an IO thread and publishes the result to
 * this instance's LiveData. The returned Detailing's retry lambda repeats the call with the same
 * token. Progress moves from LOADING to LOADED or an error in networkState, and the server's
 * Result goes to resultLiveData.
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

class ExitLoginRequest{
    private val resultLiveData = MutableLiveData<Result>()
    private val networkState = MutableLiveData<NetworkState>()
    @SuppressLint("CheckResult")
    fun exitLogin(token:String):Detailing<Result>{
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(MineService::class.java)
            .exitLogin(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    networkState.postValue(NetworkState.LOADED)
                    resultLiveData.postValue(it)
                },
                {
                    // A failure updates only networkState, so resultLiveData keeps whatever an
                    // earlier call posted.
                    networkState.postValue(NetworkState.error(it))
                }
            )
        // Each call returns a new Detailing, but it wraps the same two LiveData, so a retry feeds
        // the holders that observers already watch.
        return Detailing(resultLiveData,networkState){
            exitLogin(token)
        }
    }
}
