/*
 * Loads a single Goods by id from GoodsService, passing an optional userId, and posts the state
 * and the result to LiveData held by the instance. Each call builds a new Detailing whose retry
 * captures that call's goodsId and userId.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.GoodsService
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GetGoodsDetailRequest{
    private val resultLiveData = MutableLiveData<Goods>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestDetail(goodsId:Int,userId:Int?):Detailing<Goods>{
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(GoodsService::class.java)
            .getGoodsDetail(goodsId,userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    networkState.postValue(NetworkState.LOADED)
                    resultLiveData.postValue(it)
                },
                {
                    // A failure updates only networkState, and resultLiveData keeps the last Goods
                    // it received.
                    networkState.postValue(NetworkState.error(it))
                }
            )
        return Detailing(resultLiveData,networkState){
            requestDetail(goodsId,userId)
        }
    }
}
