/*
 * Fetches the red packet share info for one order and hands it back through LiveData. The call
 * uses the red packet Retrofit instance rather than the default one and runs on the io scheduler.
 * On the main thread it then posts LOADED with the RedShareInfo, or an error state built from the
 * Throwable.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.OrderService
import com.bratatro.citygroup.data.model.RedShareInfo
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class CheckOrderRedPacketRequest {

    private val updateData = MutableLiveData<RedShareInfo>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestOrderRedInfo(userId: Int, orderNo: String): Detailing<RedShareInfo> {
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.getRedPaperRetrofit()
            .create(OrderService::class.java)
            .getOrderRedPacket(userId, orderNo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                networkState.postValue(NetworkState.LOADED)
                updateData.postValue(it)
            }, Consumer {
                networkState.postValue(NetworkState.error(it))
            })
        // Running the lambda repeats the request with the same arguments and posts into the same
        // two LiveData fields, so observers of an earlier Detailing also see the new result.
        return Detailing(updateData, networkState) { requestOrderRedInfo(userId, orderNo) }
    }

}
