/*
 * Fetches the Order that carries the remaining payment time for a user's order and publishes it
 * through two LiveData holders. Each call posts LOADING, subscribes on an IO thread and handles
 * the result on the main thread. It returns a Detailing over these same holders, and its retry
 * repeats the request with the original arguments.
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

class PayRemainTimeRequest {

    /**
     * Both holders live as long as this object, so repeated calls and retries reuse them and
     * observers do not need to re-subscribe.
     */
    private val updateData = MutableLiveData<Order>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestRemaining(userId: Int, orderNo: String): Detailing<Order> {
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(OrderService::class.java).getPayRemainTime(userId, orderNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    updateData.postValue(it)
                }, {
                    // On failure no Order is posted, so observers of updateData still see the last
                    // successful value.
                    networkState.postValue(NetworkState.error(it))
                })

        return Detailing(updateData,
                networkState,
                {
                    requestRemaining(userId, orderNo)
                })
    }
}
