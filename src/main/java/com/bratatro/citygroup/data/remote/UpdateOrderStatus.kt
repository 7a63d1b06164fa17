/*
 * Updates or deletes an order through OrderService, running the call on an IO thread and handling
 * the reply on the main thread. Both methods post into one shared Result LiveData and one shared
 * state LiveData. As a result, a caller watching the object returned by either method also sees
 * replies from the other. Each call wraps those same two fields in a new Detailing.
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

class UpdateOrderStatus {
    /**
     * Written by both updateOrderStatus and deleteOrder, so observers end up holding whichever
     * reply arrives last.
     */
    private val updateData = MutableLiveData<Result>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun updateOrderStatus(userId: Int, orderNo: String, params: Map<String,String>): Detailing<Result>{
        networkState.postValue(NetworkState.LOADING)
        val service = RetrofitManager.getRetrofit().create(OrderService::class.java)
        service.updateOrderStatus(userId,orderNo,params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    updateData.postValue(it)
                },{
                    networkState.postValue(NetworkState.error(it))
                })
        // The block given here is empty, so running it issues no new request.
        return Detailing(updateData,networkState){}
    }

    @SuppressLint("CheckResult")
    fun deleteOrder(userId: Int, orderNo: String): Detailing<Result>{
        networkState.postValue(NetworkState.LOADING)
        val service = RetrofitManager.getRetrofit().create(OrderService::class.java)
        service.deleteOrder(userId,orderNo).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    updateData.postValue(it)
                },{
                    networkState.postValue(NetworkState.error(it))
                })
        return Detailing(updateData,networkState){}
    }
}
