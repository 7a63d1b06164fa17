/*
 * Exposes three repository calls (the mine-page order info, the page user info and order status
 * updates) as LiveData. Each call posts a Detailing into a private MutableLiveData. Two switchMap
 * views per source unwrap its data and networkState, so observers always follow the Detailing
 * posted last.
 */
package com.bratatro.citygroup.module.mine

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import com.bratatro.citygroup.data.model.MineOrder
import com.bratatro.citygroup.data.model.MinePageUserInfo
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.LoginRepository
import com.bratatro.citygroup.repository.OrderInfoRepository
import com.bratatro.citygroup.request.Result

class MineViewModel(val orderInfoRepository: OrderInfoRepository, application: Application) : AndroidViewModel(application) {
  /**
   * Holds the latest order-info Detailing. Posting a new one makes both switchMap views below drop
   * the old Detailing's streams and follow the new one.
   */
  private val result = MutableLiveData<Detailing<MineOrder>>()
  val mineOrder = Transformations.switchMap(result) {
    it.data
  }
  val mineOrderNetworkState = Transformations.switchMap(result) {
    it.networkState
  }

  fun requestOrderInfo() {
    // postValue delivers on the main thread later, so result.value still holds the previous
    // Detailing right after this call.
    result.postValue(orderInfoRepository.requestMinePageOrderInfo())
  }

  fun refreshOrderInfo() {
    // Does nothing until a requestOrderInfo value has been delivered, or when that Detailing has
    // no retry.
    result.value?.retry?.invoke()
  }


  private val updateOrder = MutableLiveData<Detailing<Result>>()
  val updateOrderResult = Transformations.switchMap(updateOrder) {
    it.data
  }
  val updateOrderNetworkState = Transformations.switchMap(updateOrder) {
    it.networkState
  }

  private val minePageUserData = MutableLiveData<Detailing<MinePageUserInfo>>()
  val minePageUserInfo = Transformations.switchMap(minePageUserData) {
    it.data
  }
  val minePageUserNetworkState = Transformations.switchMap(minePageUserData) {
    it.networkState
  }

  fun requestUserInfo(userId: Int) {
    minePageUserData.postValue(LoginRepository.getInstance().userInfo(userId))
  }

  fun refreshUserInfo() {
    // Same rule as refreshOrderInfo: it is a no-op before requestUserInfo's value arrives.
    minePageUserData.value?.retry?.invoke()
  }

  fun updateOrderStatus(orderNo: String, oldStatus: Int?, updateStatus: Int?, cancelReason: String?) {
    // Each status change posts a fresh Detailing, so updateOrderResult reports only the most
    // recent update.
    updateOrder.postValue(orderInfoRepository.updateOrderStatus(orderNo, oldStatus, updateStatus, cancelReason))
  }


}
