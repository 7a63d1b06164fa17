/*
 * Fetches the keyword list from GoodsService and publishes it and the load state through two
 * LiveData fields wrapped in one Detailing. The request takes no arguments, so the Detailing's
 * lambda can rerun it at any time without stored state. Every call returns that same Detailing,
 * which keeps observers attached to the same LiveData.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.GoodsService
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class KeyWordsRequest {
    private val resultLiveData = MutableLiveData<List<String>>()
    private val networkState = MutableLiveData<NetworkState>()
    private val detailing: Detailing<List<String>> = Detailing(resultLiveData, networkState, {
        requestKeyWords()
    })

    @SuppressLint("CheckResult")
    fun requestKeyWords(): Detailing<List<String>> {
        // LOADING is posted before the call starts; the success or error state replaces it later,
        // on the main thread.
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(GoodsService::class.java)
                .getKeyWords()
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
