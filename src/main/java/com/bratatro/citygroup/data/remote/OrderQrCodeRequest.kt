/*
 * Loads the QR code information for one order and publishes it through LiveData alongside a
 * load-state LiveData. One Detailing is built when the object is created, and every call returns
 * that same instance. Its retry lambda reads the userId and orderNo fields, which each call
 * overwrites, so a retry repeats the most recent request.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.OrderService
import com.bratatro.citygroup.data.model.OrderQrCodeInfo
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OrderQrCodeRequest {
    private val updateData = MutableLiveData<OrderQrCodeInfo>()
    private val networkState = MutableLiveData<NetworkState>()
    private var userId = 0
    private lateinit var orderNo : String
    /**
     * The lambda reads the fields when it is invoked, not when it is built. Invoking it before any
     * requestOrderQrCodeInfo call reads the uninitialised lateinit orderNo and throws
     * UninitializedPropertyAccessException.
     */
    private val detailing = Detailing(updateData,networkState,{-> requestOrderQrCodeInfo(userId,orderNo)} )
    @SuppressLint("CheckResult")
    fun requestOrderQrCodeInfo(userId :Int,orderNo : String) : Detailing<OrderQrCodeInfo>{
        this.userId = userId
        this.orderNo = orderNo
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.getRetrofit().create(OrderService::class.java)
                .getOrderQrCode(userId,orderNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // Here the data is posted before the LOADED state.
                            updateData.postValue(it)
                            networkState.postValue(NetworkState.LOADED)
                        },
                        {
                            networkState.postValue(NetworkState.error(it))

                        }
                )
        return detailing
    }
}
