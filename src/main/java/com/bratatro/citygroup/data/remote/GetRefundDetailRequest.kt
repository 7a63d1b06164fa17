/*
 * Fetches the refund detail of one order for a user from OrderService and exposes it, with its
 * loading state, through a Detailing whose retry repeats the same request. LOADING is posted
 * first. On success LOADED is posted before the data, and on failure an error carrying the
 * throwable is posted.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.OrderService
import com.bratatro.citygroup.data.model.RefundDetail
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Handles a refund detail request.
 */

class GetRefundDetailRequest {

    private val updateData = MutableLiveData<RefundDetail>()
    private val networkState : MutableLiveData<NetworkState> = MutableLiveData()

    @SuppressLint("CheckResult")
    fun requestRefundDetail(userId: Int, orderNo: String): Detailing<RefundDetail> {
        networkState.postValue(NetworkState.LOADING)
        val orderService = RetrofitManager.retrofit.create(OrderService::class.java)
        orderService.getRefundDetail(userId, orderNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    updateData.postValue(it)
                },{networkState.postValue(NetworkState.error(it))})
        // Each call returns a new Detailing over the same two LiveData fields, so observers of any
        // earlier Detailing also see retried results.
        return Detailing(updateData, networkState) {
            requestRefundDetail(userId, orderNo)
        }
    }
}
