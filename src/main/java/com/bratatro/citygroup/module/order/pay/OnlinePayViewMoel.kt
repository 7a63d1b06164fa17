/*
 * Wraps four repository lookups for an order's payment as LiveData. Each request method posts the
 * Detailing returned by the repository into a private MutableLiveData. A pair of switchMap streams
 * then unwraps that Detailing's network state and data. Observers subscribe to the public pairs
 * once, and later requests swap the sources beneath them. Nothing emits until the matching request
 * has run.
 */
package com.bratatro.citygroup.module.order.pay

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.data.model.Order
import com.bratatro.citygroup.data.model.PayInfo
import com.bratatro.citygroup.data.model.RealGroup
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.OrderInfoRepository
import com.bratatro.citygroup.request.Result

class OnlinePayViewMoel(application: Application) : AndroidViewModel(application) {
    /**
     * The repository instance is only fetched when the first request runs.
     */
    private val repository by lazy {
        OrderInfoRepository.getInstance()
    }
    private val remainResult = MutableLiveData<Detailing<Order>>()
    /**
     * When a new Detailing is posted, switchMap drops the previous one's LiveData, so updates from
     * an older call of the same request stop reaching observers.
     */
    val remainStatus: LiveData<NetworkState> = Transformations.switchMap(remainResult) {
        it.networkState
    }
    val remain: LiveData<Order> = Transformations.switchMap(remainResult) {
        it.data
    }
    private val orderResult = MutableLiveData<Detailing<Result>>()
    val orderStatus: LiveData<NetworkState> = Transformations.switchMap(orderResult) {
        it.networkState
    }
    val order: LiveData<Result> = Transformations.switchMap(orderResult) {
        it.data
    }
    private val payInfoResult = MutableLiveData<Detailing<PayInfo>>()
    val payInfoStatus: LiveData<NetworkState> = Transformations.switchMap(payInfoResult) {
        it.networkState
    }
    val payInfo: LiveData<PayInfo> = Transformations.switchMap(payInfoResult) {
        it.data
    }
    private val realGroupResult = MutableLiveData<Detailing<RealGroup>>()
    val realGroupStatus: LiveData<NetworkState> = Transformations.switchMap(realGroupResult) {
        it.networkState
    }
    val realGroup: LiveData<RealGroup> = Transformations.switchMap(realGroupResult) {
        it.data
    }
    /**
     * postValue can be called from any thread, but if two requests are posted before the main
     * thread runs, only the later one is delivered.
     */
    fun requestRemainTime(userId: Int,orderNo: String) {
        remainResult.postValue(repository.getRemainTime(userId,orderNo))
    }
    fun requestOrderStatus(payType: Int,orderNo: String){
        orderResult.postValue(repository.getPayStatus(payType,orderNo))
    }

    fun requestPayInfo(payType: Int, orderNo: String) {
        payInfoResult.postValue(repository.getPayInfo(payType,orderNo))
    }

    fun getRealGroup(orderNo: String) {
        realGroupResult.postValue(repository.getRealGroup(orderNo))
    }
}
