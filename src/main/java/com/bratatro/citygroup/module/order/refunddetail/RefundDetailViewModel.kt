/*
 * Turns each refund-detail request into a Detailing held in order. Two switchMap streams follow
 * that Detailing's data and network state, so each new request replaces the sources the fragment
 * observes.
 */
package com.bratatro.citygroup.module.order.refunddetail

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.data.model.RefundDetail
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.OrderInfoRepository

class RefundDetailViewModel(val orderInfoRepository: OrderInfoRepository,application: Application) : AndroidViewModel(application) {
    private val order : MutableLiveData<Detailing<RefundDetail>> = MutableLiveData()
    val orderResult : LiveData<RefundDetail> = Transformations.switchMap(order,{it.data})
    val orderNetworkState : LiveData<NetworkState> = Transformations.switchMap(order,{it.networkState})

    fun requestRefundDetail(orderNo :String){
        // postValue hands the value to the main thread, so the switchMaps rewire on a later
        // main-thread pass.
        order.postValue(orderInfoRepository.getRefundDetail(orderNo))
    }

    fun refreshOrderDetail(){
        // Does nothing if no request has been posted yet or retry is null.
        order.value?.retry?.invoke()
    }
}
