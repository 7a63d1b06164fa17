/*
 * Loads a merchant's shop information from GoodsService and exposes it through one Detailing
 * created with the instance. requestInfo records the merchant id before calling, so the
 * Detailing's retry repeats the last request. Every call returns that same Detailing.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.GoodsService
import com.bratatro.citygroup.data.model.Merchant
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Handles Merchant request.
 */

class GetShopInfoRequest {

    /**
     * Null until the first requestInfo call; while it is null, the retry block does nothing.
     */
    private var merchantId: Int? = null
    private val resultLiveData: MutableLiveData<Merchant> = MutableLiveData()
    private val networkState : MutableLiveData<NetworkState> = MutableLiveData()
    private val detailing : Detailing<Merchant> = Detailing(resultLiveData, networkState) {
        merchantId?.let { requestInfo(it) }
    }

    @SuppressLint("CheckResult")
    fun requestInfo(merchantId: Int): Detailing<Merchant> {
        this.merchantId = merchantId
        // LOADING is posted before the request, and a failure replaces it with an error state
        // holding the throwable.
        networkState.postValue(NetworkState.LOADING)
        val goodsService = RetrofitManager.retrofit.create(GoodsService::class.java)
        goodsService.getShopInfo(merchantId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    resultLiveData.postValue(it)
                },{networkState.postValue(NetworkState.error(it))})
        return detailing
    }
}
