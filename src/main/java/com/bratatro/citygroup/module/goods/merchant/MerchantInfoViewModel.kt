/*
 * Holds screen state for one merchant: shop info, an invite record and a paged goods list. Each
 * request method posts the repository's result wrapper into a private holder. switchMap then
 * points the public status and data LiveData at that wrapper's fields, so observers follow the
 * most recent request. refresh and requestLoadMore call callbacks stored in the current goods
 * wrapper.
 */
package com.bratatro.citygroup.module.goods.merchant

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.data.model.InviteRecord
import com.bratatro.citygroup.data.model.Merchant
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.GoodsRepository
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.Status

class MerchantInfoViewModel(application: Application) : AndroidViewModel(application) {

    private val goodsRepository by lazy { GoodsRepository.getInstance() }
    private val mineRepository by lazy { MineRepository.getInstance() }


    //商家
    private val merchantResult = MutableLiveData<Detailing<Merchant>>()
    /**
     * Status and data come from the same Detailing, so both switch together each time
     * requestMerchantInfo posts. They emit only while they are observed.
     */
    val merchantStatus = Transformations.switchMap(merchantResult) { it.networkState }
    val merchant = Transformations.switchMap(merchantResult) { it.data }

    //邀请账号记录
    private val inviteResult = MutableLiveData<Detailing<InviteRecord>>()
    val inviteStatus = Transformations.switchMap(inviteResult) { it.networkState }
    val invite = Transformations.switchMap(inviteResult) { it.data }

    //商家商品
    private val goodsResult = MutableLiveData<Listing<Goods>>()
    /**
     * goods and refreshState stay empty until requestMerchantGoods has delivered a Listing.
     */
    val goods: LiveData<List<Goods>> = Transformations.switchMap(goodsResult) { it.pagedList }
    val refreshState: LiveData<Status> = Transformations.switchMap(goodsResult) { it.refreshState }

    fun requestMerchantInfo(merchantId: Int) {
        // postValue delivers later on the main thread, so reading the holder right after this call
        // may still return the previous wrapper.
        merchantResult.postValue(goodsRepository.getShopInfo(merchantId = merchantId))
    }

    fun requestInviteRecord(userId: Int, merchantId: Int, openId: String?, phone: String) {
        inviteResult.postValue(mineRepository.inviteRecord(userId, merchantId, openId, phone))
    }

    fun requestMerchantGoods(merchantId: Int?, status: Int?, orderType: Int?) {
        goodsResult.postValue(goodsRepository.getMerchantGoods(merchantId, status, orderType))
    }

    fun refresh() {
        // Does nothing until the first goods request has been delivered, because value is null
        // before then. After that, it invokes the refresh callback of the latest Listing.
        goodsResult.value?.refresh?.invoke()
    }

    fun requestLoadMore() {
        // Load-more, like refresh, is a no-op before any Listing has been delivered.
        goodsResult.value?.loadMore?.invoke()
    }

}
