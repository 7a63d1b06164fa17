/*
 * Fetches a merchant list from GoodsService ten items per page on an IO thread and exposes the
 * results through LiveData bundled in a Listing. The page counter is kept in the instance and
 * shared by every call, so refresh resets it to 1 while retry and loadMore reuse its current
 * value. Each call first posts LOADING and either REFRESH or LOAD_MORE. The response handler then
 * posts success, end or failure states depending on whether the request was for page 1.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.GoodsService
import com.bratatro.citygroup.data.model.ShopGoods
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Handles Merchant list.
 */

class GetMerchantListRequest {

    /**
     * Page sent with the next request. It advances only when a response is non-empty, so the next
     * call asks again for a page that failed or came back empty.
     */
    private var pageNo: Int = 1
    private val merchantList: MutableLiveData<List<ShopGoods>> = MutableLiveData()
    private val networkState : MutableLiveData<NetworkState> = MutableLiveData()
    private val refreshState: MutableLiveData<Status> = MutableLiveData()

    @SuppressLint("CheckResult")
    fun requestMerchant(userCity: String?, labelId: Int?, longitude: Double?, latitude: Double?): Listing<ShopGoods> {
        networkState.postValue(NetworkState.LOADING)
        refreshState.postValue(if (pageNo == 1) Status.REFRESH else Status.LOAD_MORE)
        val goodsService = RetrofitManager.retrofit.create(GoodsService::class.java)
        goodsService.getMerchantList(userCity, labelId, longitude, latitude, pageNo, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (pageNo == 1) {
                        refreshState.postValue(Status.REFRESH_SUCCESS)
                    } else {
                        // A non-empty later page reports LOAD_MORE_SUCCESS and an empty one
                        // reports LOAD_MORE_END.
                        refreshState.postValue(if (it != null && it.isEmpty()) Status.LOAD_MORE_END else Status.LOAD_MORE_SUCCESS)
                    }
                    networkState.postValue(NetworkState.LOADED)
                    // Example: if page 2 returns 10 items, pageNo becomes 3; if page 2 returns no
                    // items, pageNo stays 2.
                    if (it != null && it.isNotEmpty()) pageNo++
                    merchantList.postValue(it)
                },{
                    if (pageNo == 1) {
                        refreshState.postValue(Status.REFRESH_FAILED)
                    } else {
                        refreshState.postValue(Status.LOAD_MORE_FAILED)
                    }
                    networkState.postValue(NetworkState.error(it))
                })
        // A new Listing is built on each call but wraps the same LiveData objects, so observers of
        // an earlier Listing also see later pages.
        return Listing(
                pagedList = merchantList,
                networkState = networkState,
                refreshState = refreshState,
                refresh = {
                    pageNo = 1
                    requestMerchant(userCity, labelId, longitude, latitude)
                },
                retry = {
                    requestMerchant(userCity, labelId, longitude, latitude)
                },
                loadMore = {
                    requestMerchant(userCity, labelId, longitude, latitude)
                })
    }
}
