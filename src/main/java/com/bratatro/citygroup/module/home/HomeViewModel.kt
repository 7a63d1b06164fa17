/*
 * Supplies the home screen with address, banner, merchant list, category and red packet data. It
 * keeps one MutableLiveData per request, holding the repository's result object (Detailing or
 * Listing), and switchMap splits that object into separate status and data streams. Each request
 * method posts a new result object, so observers move over to the streams of the latest call.
 * refresh and requestLoadMore act on the merchant Listing already posted, and insertUserRedPaper
 * claims the red packets currently loaded, so the matching request must run first.
 */
package com.bratatro.citygroup.module.home

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.baidu.location.BDLocation
import com.bratatro.citygroup.data.model.Address
import com.bratatro.citygroup.data.model.Banner
import com.bratatro.citygroup.data.model.Category
import com.bratatro.citygroup.data.model.InsertUserRedPaper
import com.bratatro.citygroup.data.model.RedPacket
import com.bratatro.citygroup.data.model.ShopGoods
import com.bratatro.citygroup.repository.CommonRepository
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.GoodsRepository
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.Status
import com.github.carecluse.superutil.CacheMemoryUtils

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each repository is fetched through its getInstance accessor only on first use, not when the
     * ViewModel is built.
     */
    private val commonRepository: CommonRepository by lazy { CommonRepository.getInstance() }
    private val goodsRepository: GoodsRepository by lazy { GoodsRepository.getInstance() }
    private val mineRepository: MineRepository by lazy { MineRepository.getInstance() }

    //地址
    private val addressResult = MutableLiveData<Detailing<Address>>()
    /**
     * switchMap drops the previous Detailing's inner LiveData when a new one is posted, so a late
     * result from an older request cannot reach observers; every status and data pair below works
     * the same way.
     */
    val addressStatus: LiveData<NetworkState> = Transformations.switchMap(addressResult) { it.networkState }
    val address: LiveData<Address> = Transformations.switchMap(addressResult) { it.data }

    //banner
    private val bannerResult = MutableLiveData<Detailing<Banner>>()
    val bannerStatus: LiveData<NetworkState> = Transformations.switchMap(bannerResult) { it.networkState }
    val banner: LiveData<Banner> = Transformations.switchMap(bannerResult) { it.data }

    //首页商家列表
    private val merchantListResult = MutableLiveData<Listing<ShopGoods>>()
    val merchantList: LiveData<List<ShopGoods>> = Transformations.switchMap(merchantListResult) { it.pagedList }
    val refreshState: LiveData<Status> = Transformations.switchMap(merchantListResult) { it.refreshState }

    //返回分类列表
    private val categoryResult = MutableLiveData<Detailing<List<Category>>>()
    val categoryStatus: LiveData<NetworkState> = Transformations.switchMap(categoryResult) { it.networkState }
    val category: LiveData<List<Category>> = Transformations.switchMap(categoryResult) { it.data }

    //根据缓存的定位获取可领取的红包
    private val redPacketResult = MutableLiveData<Detailing<List<RedPacket>>>()
    val redPacket: LiveData<List<RedPacket>> = Transformations.switchMap(redPacketResult) { it.data }
    val redPacketStatus: LiveData<NetworkState> = Transformations.switchMap(redPacketResult) { it.networkState }

    //领取红包
    private val insertRedPacketResult = MutableLiveData<Detailing<String>>()
    val insertRedPacketStatus: LiveData<NetworkState> = Transformations.switchMap(insertRedPacketResult) { it.networkState }
    val insertRedPacket: LiveData<String> = Transformations.switchMap(insertRedPacketResult) { it.data }



    //请求地址
    fun requestAddress(longitude: Double, latitude: Double) {
        // postValue may be called off the main thread, but the value only lands later on the main
        // thread, so reading addressResult.value right after this call may still return the old
        // Detailing.
        addressResult.postValue(commonRepository.getAddress(longitude, latitude))
    }

    fun requestMerchantList(userCity: String?, labelId: Int?, longitude: Double?, latitude: Double?) {
        merchantListResult.postValue(goodsRepository.getMerchantList(userCity, labelId, longitude, latitude))
    }

    fun refresh() {
        // If requestMerchantList has not run yet, or its postValue has not landed, value is null
        // and the refresh call is silently skipped.
        merchantListResult.value?.refresh?.invoke()
    }

    fun requestLoadMore() {
        // Loads the next page through the current Listing's callback; like refresh, it does
        // nothing before a list has been requested.
        merchantListResult.value?.loadMore?.invoke()
    }

    fun requestBanner() {
        bannerResult.postValue(goodsRepository.getBanner())
    }

    fun requestCategory(userCity: String?) {
        categoryResult.postValue(goodsRepository.getCategoryList(userCity))
    }


    fun requestAvailableRedPacket() {
        (CacheMemoryUtils.getInstance().get("location") as BDLocation?)?.apply {
            redPacketResult.postValue(mineRepository.getAvailableRedPaper(longitude, latitude))
        }
    }

    fun insertUserRedPaper() {
        // redPacket only holds a value while something observes it, since switchMap output updates
        // only when active; when it is null or empty, nothing is claimed.
        redPacket.value?.apply {
            if (isNotEmpty()) {
                insertRedPacketResult.postValue(mineRepository
                        .insertUserRedPaper(InsertUserRedPaper().apply {
                            // All listed packets are claimed in one request by collecting their
                            // redId values in list order; for example, packets with ids 3 and 7
                            // give the array [3, 7].
                            redIds = map { it.redId }.toIntArray()
                        }))
            }
        }
    }




}
