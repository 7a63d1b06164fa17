/*
 * Requests the recommended red packet for a user, goods item, merchant and pre-discount amount
 * from OrderService and reports it through a Detailing. LOADING is posted before the call. The
 * success handler posts LOADED and then the result, and a failure posts an error state carrying
 * the throwable.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.OrderService
import com.bratatro.citygroup.data.model.RecommendRedpaper
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Handles a recommended red packet request.
 */

class GetRecommendRedPacketRequest {

    private val updateData = MutableLiveData<RecommendRedpaper>()
    private val networkState : MutableLiveData<NetworkState> = MutableLiveData()

    @SuppressLint("CheckResult")
    fun requestRedPacket(userId: Int, goodsId: Int, merchantId: Int, amountNoRedPaper: Double): Detailing<RecommendRedpaper> {
        networkState.postValue(NetworkState.LOADING)
        val orderService = RetrofitManager.retrofit.create(OrderService::class.java)
        orderService.getRecommendRedPaper(userId, goodsId, merchantId, amountNoRedPaper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    updateData.postValue(it)
                },{networkState.postValue(NetworkState.error(it))})
        // The retry block repeats the request with the same arguments and reuses this instance's
        // LiveData, so existing observers receive the new result.
        return Detailing(updateData, networkState) {
            requestRedPacket(userId, goodsId, merchantId, amountNoRedPaper)
        }
    }
}
