/*
 * Keeps recommended goods, order detail, order QR code info, a code-check result and red-share
 * info, each as a private MutableLiveData holding a repository result wrapper, and exposes their
 * parts through switchMap. Each request method posts a fresh Listing or Detailing from a
 * repository, and observers of the derived fields move to that wrapper's data and network state.
 * refresh and requestLoadMore act on the wrapper already held, so they need requestRecommend's
 * result to have arrived first.
 */
package com.bratatro.citygroup.module.order.result

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.data.model.Order
import com.bratatro.citygroup.data.model.OrderQrCodeInfo
import com.bratatro.citygroup.data.model.RedShareInfo
import com.bratatro.citygroup.repository.CommonRepository
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.GoodsRepository
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.OrderInfoRepository

class OrderResultViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each repository singleton is fetched on first use, not when the ViewModel is built.
     */
    private val commonRepository: CommonRepository by lazy {
        CommonRepository.getInstance()
    }
    private val goodsRepository: GoodsRepository by lazy {
        GoodsRepository.getInstance()
    }
    private val orderRepository: OrderInfoRepository by lazy {
        OrderInfoRepository.getInstance()
    }

    /**
     * Posting a new Listing here makes goods and refreshState stop following the previous Listing
     * and follow the new one's LiveData.
     */
    private val goodsResult = MutableLiveData<Listing<Goods>>()
    val goods = Transformations.switchMap(goodsResult) { it.pagedList }
    val refreshState = Transformations.switchMap(goodsResult) { it.refreshState }
    private val orderResult = MutableLiveData<Detailing<Order>>()
    val orderStatus = Transformations.switchMap(orderResult) { it.networkState }
    val order = Transformations.switchMap(orderResult) { it.data }

    private val orderCode = MutableLiveData<Detailing<OrderQrCodeInfo>>()
    val orderCodeResult = Transformations.switchMap(orderCode) { it.data }
    val orderCodeNetworkState = Transformations.switchMap(orderCode) { it.networkState }


    private val codeResult = MutableLiveData<Detailing<Int>>()
    val checkCodeResult = Transformations.switchMap(codeResult) { it.data }
    val checkCodeResultNetworkState = Transformations.switchMap(codeResult) { it.networkState }

    private val checkRedShare = MutableLiveData<Detailing<RedShareInfo>>()
    val redShareInfo = Transformations.switchMap(checkRedShare) { it.data }


    fun requestRecommend(merchantId: Int?) {
        // postValue delivers on the main thread later, so goodsResult.value can still be null
        // right after this call.
        goodsResult.postValue(goodsRepository.getMerchantGoods(merchantId, 1, 1))
    }

    fun refresh() {
        // Does nothing while no Listing has been delivered; otherwise it reruns that Listing's own
        // query.
        goodsResult.value?.refresh?.invoke()
    }

    fun requestLoadMore() {
        goodsResult.value?.loadMore?.invoke()
    }

    fun requestOrderDetail(orderNo: String) {
        orderResult.postValue(orderRepository.getOrderDetail(orderNo))
    }

    fun requestOrderCode(orderNo: String) {
        orderCode.postValue(orderRepository.getOrderQrCodeInfo(orderNo))
    }

    fun requestOrderCodeResult(orderNo: String) {
        // Start a new request unless an existing one can be retried
        if (codeResult.value?.retry == null) {
            codeResult.postValue(orderRepository.getOrderQrCodeResult(orderNo))
        } else {
            // This path replays the earlier request, so the orderNo passed in is not used here.
            codeResult.value?.retry?.invoke()
        }
    }

    fun checkRedShare(orderNo: String) {
        // Only the data of the latest result is exposed; its network state has no public field.
        checkRedShare.postValue(orderRepository.checkOrderRedPacket(orderNo))
    }
}
