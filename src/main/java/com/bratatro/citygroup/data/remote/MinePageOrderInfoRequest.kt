/*
 * Requests the order summary for a user's own page from OrderService and publishes it through a
 * MineOrder LiveData, with a second LiveData carrying the load state. Each call posts LOADING
 * first and runs the request on the IO scheduler. On success it posts LOADED and then the data; on
 * failure it posts an error state built from the throwable. It returns a new Detailing whose retry
 * lambda repeats the call with the same userId.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.OrderService
import com.bratatro.citygroup.data.model.MineOrder
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MinePageOrderInfoRequest {
    private val orderInfo = MutableLiveData<MineOrder>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestOrderInfo(userId : Int) : Detailing<MineOrder>{
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.getRetrofit().create(OrderService::class.java)
                .getMinePageOrder(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            networkState.postValue(NetworkState.LOADED)
                            orderInfo.postValue(it)
                        },
                        {
                            networkState.postValue(NetworkState.error(it))
                        }
                )
        return Detailing(orderInfo,networkState){ -> requestOrderInfo(userId)}
    }
}
