/*
 * Serves goods detail, merchant info, group list and collection results to the UI. Each request
 * method posts a repository wrapper (Detailing or Listing) into a private MutableLiveData. The
 * public LiveData fields use switchMap to follow that wrapper's inner networkState, data or
 * pagedList, so observers move to the newest request and drop the previous one. Because postValue
 * is used, requests may come from any thread, and several quick posts can collapse so only the
 * last wrapper is seen.
 */
package com.bratatro.citygroup.module.goods.detail

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.data.model.GroupInfo
import com.bratatro.citygroup.data.model.Merchant
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.GoodsRepository
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.request.Result

class GoodsDetailViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Both repositories are lazily fetched singletons, so nothing is created until the first
     * request.
     */
    private val goodsRepository by lazy { GoodsRepository.getInstance() }

    private val mineRepository by lazy { MineRepository.getInstance() }

    private val detailResult = MutableLiveData<Detailing<Goods>>()
    /**
     * Status and data switch on the same wrapper, so they always describe the same request.
     */
    val detailStatus: LiveData<NetworkState> = Transformations.switchMap(detailResult) {
        it.networkState
    }
    val detail: LiveData<Goods> = Transformations.switchMap(detailResult) { it.data }

    fun requestGoodsDetail(goodsId: Int, userId: Int?) {
        // userId may be null and is passed through unchanged.
        detailResult.postValue(goodsRepository.getGoodsDetail(goodsId, userId))
    }

    private val merchantResult = MutableLiveData<Detailing<Merchant>>()
    val merchantStatus: LiveData<NetworkState> = Transformations.switchMap(merchantResult) { it.networkState }
    val merchant: LiveData<Merchant> = Transformations.switchMap(merchantResult) { it.data }

    fun requestMerchantInfo(merchantId: Int) {
        merchantResult.postValue(goodsRepository.getShopInfo(merchantId))
    }

    private val groupListResult = MutableLiveData<Listing<GroupInfo>>()
    /**
     * Only the paged list is exposed here; this wrapper's network state has no public LiveData.
     */
    val groupList: LiveData<List<GroupInfo>> = Transformations.switchMap(groupListResult) { it.pagedList }

    fun requestGroupList(merchantId: Int?, goodsId: Int?, groupId: Int?, groupStatus: Int?, userId: Int?) {
        groupListResult.postValue(
            goodsRepository.getGroupList(
                merchantId,
                goodsId,
                groupId,
                groupStatus,
                userId
            )
        )
    }

    private val collectResult = MutableLiveData<Detailing<Result>>()
    val collectStatus: LiveData<NetworkState> = Transformations.switchMap(collectResult) { it.networkState }
    val collect: LiveData<Result> = Transformations.switchMap(collectResult) { it.data }

    fun requestCollect(isAdd: Boolean, goodsId: Int) {
        // isAdd becomes 1 and false becomes 0, which is passed as the second argument to
        // addCollection.
        collectResult.postValue(mineRepository.addCollection(goodsId, if (isAdd) 1 else 0))
    }
}
