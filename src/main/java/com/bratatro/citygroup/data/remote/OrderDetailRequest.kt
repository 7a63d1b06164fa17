/*
 * Fetches one order's details by userId and orderNo and exposes them through an Order LiveData
 * plus a load-state LiveData. Each call posts LOADING and runs getOrderDetail on the IO scheduler,
 * with results observed on the main thread. On success it posts LOADED followed by the order; on
 * failure it posts an error state built from the throwable.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.OrderService
import com.bratatro.citygroup.data.model.Order
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OrderDetailRequest {
    private val updateData = MutableLiveData<Order>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestOrderDetail(userId : Int,orderNo : String) : Detailing<Order>{
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.getRetrofit().create(OrderService::class.java)
                .getOrderDetail(userId,orderNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            networkState.postValue(NetworkState.LOADED)
                            updateData.postValue(it)
                        },
                        {
                            networkState.postValue(NetworkState.error(it))
                        }
                )
        // The retry lambda captures this call's userId and orderNo, so a retry repeats exactly the
        // same request.
        return Detailing(updateData,networkState){ -> requestOrderDetail(userId,orderNo)}
    }
}
