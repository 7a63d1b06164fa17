/*
 * Loads the RealGroup for one order number from OrderService and publishes it as LiveData. A call
 * posts LOADING, fetches on an IO thread and delivers the result on the main thread. It returns a
 * Detailing whose data and state are this instance's holders and whose retry repeats the request
 * for the same order.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData

import com.bratatro.citygroup.api.OrderService
import com.bratatro.citygroup.data.model.RealGroup
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RealGroupRequest {
    private val updateData = MutableLiveData<RealGroup>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestGroup(orderNo: String): Detailing<RealGroup> {
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(OrderService::class.java).getRealGroup(orderNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // State goes to LOADED first, then the RealGroup is posted for observers of
                    // the data.
                    networkState.postValue(NetworkState.LOADED)
                    updateData.postValue(it)
                }, {
                    // A failure posts only the error state; updateData is left untouched.
                    networkState.postValue(NetworkState.error(it))
                })

        return Detailing(updateData,
                networkState,
                {
                    // The retry reuses the captured orderNo.
                    requestGroup(orderNo)
                })
    }
}
