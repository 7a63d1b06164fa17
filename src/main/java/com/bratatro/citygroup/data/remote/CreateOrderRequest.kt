/*
 * Places an order for a user and exposes the created Order through LiveData. requestCreate sends
 * the user id and a RequestParams body on the io scheduler. On the main thread it then posts
 * LOADED with the Order, or an error state built from the Throwable. RequestParams carries the
 * group id, merchant, goods, count, total and payment amounts and an optional paper id.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.alibaba.fastjson.annotation.JSONField
import com.bratatro.citygroup.api.OrderService
import com.bratatro.citygroup.data.model.Order
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class CreateOrderRequest {

    private val updateData = MutableLiveData<Order>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestCreate(userId: Int, params: RequestParams): Detailing<Order> {
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.getRetrofit()
            .create(OrderService::class.java)
            .createOrder(userId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer{
                networkState.postValue(NetworkState.LOADED)
                updateData.postValue(it)
            }, Consumer{
                networkState.postValue(NetworkState.error(it))
            })
        return Detailing(updateData, networkState) {

        }
    }

    /**
     * groupId and paperId default to null while the other fields default to zero.
     */
    data class RequestParams(
        var groupId: Int? = null,
        var merchantId: Int = 0,
        var goodsId: Int = 0,
        var buyCount: Int = 0,
        var totalAmount: Double = 0.0,
        var paymentAmount: Double = 0.0,
        var paperId: Int? = null
    ) {
        /**
         * Because it is declared in the class body, isGroup is left out of the data class's
         * equals, hashCode, toString and copy. The annotation fixes its JSON key as isGroup.
         */
        @JSONField(name = "isGroup")
        var isGroup: Boolean = false
    }

}
