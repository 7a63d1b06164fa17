/*
 * Backs the order detail screen: it loads an order, changes its status, deletes it and checks a
 * red-packet share, each through OrderInfoRepository. Every call posts a Detailing into a private
 * MutableLiveData, and switchMap exposes that Detailing's data and network state. Status updates
 * and deletion read the order from orderResult, so the detail must be loaded and observed first.
 */
package com.bratatro.citygroup.module.order.detail

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.data.model.Order
import com.bratatro.citygroup.data.model.RedShareInfo
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.OrderInfoRepository
import com.bratatro.citygroup.request.Result

class OrderDetailViewModel(
        val orderInfoRepository: OrderInfoRepository,
        application: Application
) : AndroidViewModel(application) {

    private val order = MutableLiveData<Detailing<Order>>()
    val orderResult = Transformations.switchMap(order) { it.data }
    val orderNetworkState: LiveData<NetworkState> = Transformations.switchMap(order) { it.networkState }

    // 更新订单状态
    private val updateOrder = MutableLiveData<Detailing<Result>>()
    val updateOrderResult: LiveData<Result> = Transformations.switchMap(updateOrder) { it.data }
    val updateOrderNetworkState: LiveData<NetworkState> = Transformations.switchMap(updateOrder) { it.networkState }

    private val deleteOrder = MutableLiveData<Detailing<Result>>()
    val deleteOrderResult: LiveData<Result> = Transformations.switchMap(deleteOrder) { it.data }

    // 订单红包分享检查
    private val checkRedShare = MutableLiveData<Detailing<RedShareInfo>>()
    val redShareInfo: LiveData<RedShareInfo> = Transformations.switchMap(checkRedShare) { it.data }

    fun requestOrderDetail(orderNo: String) = order.postValue(orderInfoRepository.getOrderDetail(orderNo))

    fun refreshOrderDetail() {
        order.value?.retry?.invoke()
    }

    fun updateOrderStatus(updateStatus: Int?, cancelReason: String?) {
        // orderResult.value is set only while it has an active observer and the detail has
        // arrived; otherwise no update is sent. A null orderNo is sent as an empty string.
        orderResult.value?.let {
            updateOrder.postValue(orderInfoRepository.updateOrderStatus(
                    it.orderNo ?: "", it.status, updateStatus, cancelReason
            ))
        }
    }

    fun deleteOrder() {
        val deleteOrder = orderInfoRepository.deleteOrder(orderResult.value?.orderNo ?: "")
        // The same Detailing goes to both channels, so updateOrderNetworkState and
        // updateOrderResult also report the deletion, while deleteOrderResult reports only
        // deletions.
        this.updateOrder.postValue(deleteOrder)
        this.deleteOrder.postValue(deleteOrder)
    }

    fun checkRedShare(orderNo: String) {
        checkRedShare.postValue(orderInfoRepository.checkOrderRedPacket(orderNo))
    }

}
