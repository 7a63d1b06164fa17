/*
 * Backs the coupon screen with three separate requests from OrderInfoRepository: the order QR code
 * info, the QR code result, and a red-packet share check. Each request method posts a Detailing
 * into a private MutableLiveData. Two switchMap views then point the public data and network-state
 * LiveData at that Detailing's streams. Observers keep the same LiveData while requests are
 * replaced.
 */
package com.bratatro.citygroup.module.order.coupon

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.data.model.OrderQrCodeInfo
import com.bratatro.citygroup.data.model.RedShareInfo
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.OrderInfoRepository

class CouponViewModel(
        val orderInfoRepository: OrderInfoRepository,
        application: Application
) : AndroidViewModel(application) {

    // 拉取订单二维码信息
    private val order = MutableLiveData<Detailing<OrderQrCodeInfo>>()
    val orderResult: LiveData<OrderQrCodeInfo> = Transformations.switchMap(order) { it.data }
    val orderNetworkState: LiveData<NetworkState> = Transformations.switchMap(order) { it.networkState }

    // 拉取订单二维码结果
    private val codeResult = MutableLiveData<Detailing<Int>>()
    val result: LiveData<Int> = Transformations.switchMap(codeResult) { it.data }
    val resultNetworkState: LiveData<NetworkState> = Transformations.switchMap(codeResult) { it.networkState }

    // 订单红包分享检查
    private val checkRedShare = MutableLiveData<Detailing<RedShareInfo>>()
    val redShareInfo: LiveData<RedShareInfo> = Transformations.switchMap(checkRedShare) { it.data }
    val redShareNetworkState: LiveData<NetworkState> = Transformations.switchMap(checkRedShare) { it.networkState }

    fun requestOrderCode(orderNo: String) {
        order.postValue(orderInfoRepository.getOrderQrCodeInfo(orderNo))
    }

    fun refreshOrderDetail() {
        // Does nothing until a Detailing from requestOrderCode has been delivered, because
        // order.value stays null before then.
        order.value?.retry?.invoke()
    }

    fun requestOrderCodeResult(orderNo: String) {
        // Only the first call builds a request, and later calls reuse its retry, so their orderNo
        // is ignored. postValue applies later on the main thread, so value stays null until that
        // happens.
        if (codeResult.value?.retry == null) {
            codeResult.postValue(orderInfoRepository.getOrderQrCodeResult(orderNo))
        } else {
            codeResult.value?.retry?.invoke()
        }
    }

    // 检查订单红包
    fun checkRedShare(orderNo: String) {
        checkRedShare.postValue(orderInfoRepository.checkOrderRedPacket(orderNo))
    }
}
