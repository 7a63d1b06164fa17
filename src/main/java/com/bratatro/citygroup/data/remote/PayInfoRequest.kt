/*
 * Loads payment info for an order and payment type from OrderService and exposes it as LiveData. A
 * call sets the shared state to LOADING and fetches on an IO thread. On success it posts LOADED
 * and then the PayInfo; on failure it posts only an error state. The returned Detailing wraps
 * these holders with a retry that repeats the call.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData

import com.bratatro.citygroup.api.OrderService
import com.bratatro.citygroup.data.model.PayInfo
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PayInfoRequest {
    private val updateData = MutableLiveData<PayInfo>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestPayInfo(payType: Int, orderNo: String): Detailing<PayInfo> {
        // Posted before the request starts, so observers see LOADING even when the reply arrives
        // quickly.
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(OrderService::class.java).getPayInfo(payType, orderNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    updateData.postValue(it)
                }, {
                    // The error state keeps the Throwable, while updateData keeps its old PayInfo,
                    // if any.
                    networkState.postValue(NetworkState.error(it))
                })

        return Detailing(updateData,
                networkState,
                {
                    // The retry captures payType and orderNo, so it always re-requests the same
                    // order.
                    requestPayInfo(payType, orderNo)
                })
    }
}
