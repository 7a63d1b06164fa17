/*
 * Backs the order-submission screen with three request streams: creating an order, fetching a
 * recommended red packet and listing usable red packets. Each call asks the repository for a
 * Detailing and posts it into a private MutableLiveData. Two switchMap views per stream then
 * follow that Detailing's network state and data, so observers only ever see the most recent
 * request.
 */
package com.bratatro.citygroup.module.order.submit

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.data.model.Order
import com.bratatro.citygroup.data.model.RecommendRedpaper
import com.bratatro.citygroup.data.model.RedPacket
import com.bratatro.citygroup.data.remote.CreateOrderRequest
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.OrderInfoRepository

class SubmitOrderViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: OrderInfoRepository by lazy {
        OrderInfoRepository.getInstance()
    }
    private val createResult = MutableLiveData<Detailing<Order>>()
    /**
     * When a new Detailing is posted, switchMap drops the previous one's source, so updates from
     * an earlier request stop reaching observers; the mapping only runs while something observes.
     */
    val createStatus: LiveData<NetworkState> = Transformations.switchMap(createResult) { it.networkState }
    val create: LiveData<Order> = Transformations.switchMap(createResult) { it.data }


    private val recommendRedPacketPost = MutableLiveData<Detailing<RecommendRedpaper>>()
    val recommendRedPacketStatus: LiveData<NetworkState> =
        Transformations.switchMap(recommendRedPacketPost) { it.networkState }
    val recommendRedPacket: LiveData<RecommendRedpaper> = Transformations.switchMap(recommendRedPacketPost) { it.data }

    private val availableRedPagerPost = MutableLiveData<Detailing<List<RedPacket>>>()
    val availableRedPagerStatus: LiveData<NetworkState> =
        Transformations.switchMap(availableRedPagerPost) { it.networkState }
    val availableRedPager: LiveData<List<RedPacket>> = Transformations.switchMap(availableRedPagerPost) { it.data }

    fun createOrder(userId: Int, params: CreateOrderRequest.RequestParams) {
        // postValue lets this be called from a background thread and delivers on the main thread;
        // if two posts happen before delivery, only the last reaches the switchMaps.
        createResult.postValue(repository.createOrder(userId, params))
    }

    fun getRecommendRedPacket(goodsId: Int, merchantId: Int, amountNoRedPaper: Double) {
        recommendRedPacketPost.postValue(
            repository.getRecommendRedPaper(goodsId, merchantId, amountNoRedPaper)
        )
    }

    fun getAvailableRedPacket(goodsId: Int, merchantId: Int, amountNoRedPaper: Double) {
        availableRedPagerPost.postValue(
            repository.getAvailableRedpacket(goodsId, merchantId, amountNoRedPaper)
        )
    }
}
