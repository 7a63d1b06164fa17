/*
 * Queries OrderService for the payment status of an order and exposes the Result plus a
 * NetworkState as LiveData. A call marks the state LOADING and runs the request off the main
 * thread. It posts LOADED and the Result on success, or an error state on failure. The returned
 * Detailing has a retry that runs the same query again.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData

import com.bratatro.citygroup.api.OrderService
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.request.Result
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PayStatusRequest {
    /**
     * Shared by every call on this instance, so a later call overwrites the Result an earlier one
     * posted.
     */
    private val updateData = MutableLiveData<Result>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestStatus(payType: Int, orderNo: String): Detailing<Result> {
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(OrderService::class.java).getPayStatus(payType, orderNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    updateData.postValue(it)
                }, {
                    // Only the state changes on error; the retry in the returned Detailing is how
                    // a caller asks again.
                    networkState.postValue(NetworkState.error(it))
                })

        return Detailing(updateData,
                networkState,
                {
                    // Each retry call returns a new Detailing, but it points at the same two
                    // holders.
                    requestStatus(payType, orderNo)
                })
    }
}
