/*
 * Asks OrderService for the QR-code result of one user's order and publishes it through this
 * instance's two LiveData holders. Each call marks the state LOADING, runs the request on an IO
 * thread and handles the reply on the main thread. It then returns a Detailing built over the same
 * holders, so every call feeds whatever observers are already attached.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData

import com.bratatro.citygroup.api.OrderService
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OrderQrCodeResultRequest {

    /**
     * Holds the Int from the latest successful reply; a failed call leaves the previous value in
     * place.
     */
    private val updateData = MutableLiveData<Int>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestOrderQrCodeResultInfo(userId: Int, orderNo: String): Detailing<Int> {
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(OrderService::class.java).getQrCodeResult(userId, orderNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // LOADED is posted before the value, so a screen watching both sees the state
                    // change together with the data.
                    networkState.postValue(NetworkState.LOADED)
                    updateData.postValue(it)
                }, {
                    networkState.postValue(NetworkState.error(it))
                })

        return Detailing(updateData,
                networkState,
                {
                    // Retry repeats the call with the same userId and orderNo and writes into the
                    // same holders, not into fresh ones.
                    requestOrderQrCodeResultInfo(userId, orderNo)
                })
    }
}
