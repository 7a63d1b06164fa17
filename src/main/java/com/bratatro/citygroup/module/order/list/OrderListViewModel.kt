/*
 * Serves paged order lists and order-status updates by posting repository results into two
 * LiveData holders and deriving observable streams from them with switchMap. Each new request
 * replaces the held Listing or Detailing, so observers move to the latest request's data and
 * states, and refresh or load-more act on whichever Listing was last set.
 */
package com.bratatro.citygroup.module.order.list

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.support.annotation.NonNull
import com.bratatro.citygroup.data.model.Order
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.OrderInfoRepository
import com.bratatro.citygroup.request.Result

class OrderListViewModel(val orderInfoRepository: OrderInfoRepository, application: Application) : AndroidViewModel(application) {

    private val result = MutableLiveData<Listing<Order>>()
    val order = Transformations.switchMap(result) { it.pagedList }
    val orderRefresh = Transformations.switchMap(result) { it.refreshState }
    val orderNetworkState = Transformations.switchMap(result) { it.networkState }


    private val updateOrder = MutableLiveData<Detailing<Result>>()
    val updateOrderResult = Transformations.switchMap(updateOrder) { it.data }
    val updateOrderNetworkState = Transformations.switchMap(updateOrder) { it.networkState }


    fun requestOrderInfo(orderStatus: Int) {
        // postValue applies the new Listing later on the main thread, so a refresh called right
        // after may still reach the previous Listing, or none.
        result.postValue(orderInfoRepository.requestOrderList(orderStatus))
    }


    /**
     * 刷新
     */
    fun refreshOrderInfo() {
        // Does nothing until a Listing has been set.
        result.value?.refresh?.invoke()
    }

    /**
     * 加载更多
     */
    fun loadMoreOrderInfo() {
        result.value?.loadMore?.invoke()
    }

    fun updateOrderStatus(orderNo: String, oldStatus: Int?, updateStatus: Int?, cancelReason: String?) {
        updateOrder.postValue(orderInfoRepository.updateOrderStatus(orderNo, oldStatus, updateStatus,cancelReason))
    }

    /**
     * Detaches only the list streams; the update-result streams keep their observers.
     */
    fun removeObserves(@NonNull owner: LifecycleOwner) {
        order.removeObservers(owner)
        orderRefresh.removeObservers(owner)
        orderNetworkState.removeObservers(owner)
    }
}
