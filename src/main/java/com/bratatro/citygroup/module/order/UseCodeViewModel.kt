/*
 * Runs two request pipelines for one order: fetching its QR code info, and checking whether that
 * code has been used. Each request posts a Detailing into a private MutableLiveData. switchMap
 * then points the public data and networkState streams at whichever Detailing was posted last.
 */
package com.bratatro.citygroup.module.order

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.data.model.OrderQrCodeInfo
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.OrderInfoRepository

class UseCodeViewModel(val orderInfoRepository: OrderInfoRepository, application: Application) : AndroidViewModel(application) {

    private val order = MutableLiveData<Detailing<OrderQrCodeInfo>>()

    val orderResult = Transformations.switchMap(order, Detailing<OrderQrCodeInfo>::data)

    val orderNetworkState = Transformations.switchMap(order, Detailing<OrderQrCodeInfo>::networkState)


    fun requestOrderCode(orderNo: String) {
        order.postValue(orderInfoRepository.getOrderQrCodeInfo(orderNo))
    }

    fun refreshOrderDetail() {
        // Does nothing until requestOrderCode has posted a Detailing, or if that Detailing has no
        // retry.
        order.value?.apply {
            retry?.apply {
                invoke()
            }
        }
    }

    private val codeResult = MutableLiveData<Detailing<Int>>()

    val result = Transformations.switchMap(codeResult, Detailing<Int>::data)

    val resultNetworkState = Transformations.switchMap(codeResult, Detailing<Int>::networkState)

    fun requestOrderCodeResult(orderNo: String) {
        // Once a Detailing with a retry is in place, later calls rerun that retry instead of
        // asking the repository, so orderNo is only used when no retry exists yet.
        codeResult.value?.retry?.run {
            codeResult.value?.retry?.invoke()
        } ?: kotlin.run {
            codeResult.postValue(orderInfoRepository.getOrderQrCodeResult(orderNo))
        }

    }

}
