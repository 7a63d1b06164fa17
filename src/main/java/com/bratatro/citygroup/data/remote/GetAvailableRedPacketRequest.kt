/*
 * Asks OrderService for the red packets available for a userId, goodsId, merchantId and
 * amountNoRedPaper, and posts the list and network state to LiveData. Each call builds a new
 * Detailing whose retry lambda captures those four arguments, while the list and state holders are
 * shared across calls on the instance.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.OrderService
import com.bratatro.citygroup.data.model.RedPacket
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GetAvailableRedPacketRequest{
    private val updateData = MutableLiveData<List<RedPacket>>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestRedPacket(userId:Int,goodsId:Int,merchantId:Int,amountNoRedPaper:Double):Detailing<List<RedPacket>>{
        // LOADING is posted before the request starts, so a UI can show progress until LOADED or
        // an error arrives.
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(OrderService::class.java)
            .getAvailableRedPaper(userId,goodsId,merchantId,amountNoRedPaper)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    networkState.postValue(NetworkState.LOADED)
                    updateData.postValue(it)
                },
                {
                    // On error, updateData keeps the previously posted list.
                    networkState.postValue(NetworkState.error(it))
                }
            )
        return Detailing(updateData,networkState){
            requestRedPacket(userId,goodsId,merchantId,amountNoRedPaper)
        }
    }
}
