/*
 * Pages through a merchant's goods from GoodsService, ten items at a time, with pageNo holding the
 * next page to fetch. Each request posts a NetworkState and a refreshState Status that separates
 * first-page loads from later pages. It then posts that page alone to goodsList. In the returned
 * Listing, refresh resets pageNo to 1 before fetching, while retry and loadMore both fetch
 * whatever page pageNo currently holds.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.GoodsService
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GetMerchantGoodsRequest{
    /**
     * This value moves forward only after a non-empty success, so a failed or empty page is
     * requested again on the next call.
     */
    private var pageNo = 1
    private val goodsList = MutableLiveData<List<Goods>>()
    private val networkState = MutableLiveData<NetworkState>()
    private val refreshState = MutableLiveData<Status>()
    @SuppressLint("CheckResult")
    fun requestGoods(merchantId:Int?,status:Int?,orderType:Int?): Listing<Goods> {
        networkState.postValue(NetworkState.LOADING)
        // Page 1 counts as a refresh. After refresh resets pageNo the state is REFRESH, and once a
        // page has loaded, later calls report LOAD_MORE.
        refreshState.postValue(if (pageNo == 1) Status.REFRESH else Status.LOAD_MORE)
        RetrofitManager.retrofit.create(GoodsService::class.java)
            .getMerchantGoodsList(merchantId, status, orderType,pageNo,10)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // pageNo still names the page that was just requested, because it is
                    // incremented below. A successful page-1 response reports REFRESH_SUCCESS even
                    // when it is empty.
                    if (pageNo == 1){
                        refreshState.postValue(Status.REFRESH_SUCCESS)
                    }else{
                        // On later pages an empty list reports LOAD_MORE_END, while a non-empty or
                        // null list reports LOAD_MORE_SUCCESS.
                        refreshState.postValue(
                            if (it != null && it.isEmpty()) Status.LOAD_MORE_END else Status.LOAD_MORE_SUCCESS
                        )
                    }
                    networkState.postValue(NetworkState.LOADED)
                    // For example, if page 1 returns 10 items, pageNo becomes 2 and loadMore asks
                    // for page 2. If page 2 comes back empty, pageNo stays at 2.
                    if (!it.isNullOrEmpty()){
                        pageNo += 1
                    }
                    // Only this page is posted, and it is not merged with earlier pages here.
                    goodsList.postValue(it)
                },{
                    // pageNo is left unchanged on failure, so a retry asks for the same page
                    // again.
                    if (pageNo == 1){
                        refreshState.postValue(Status.REFRESH_FAILED)
                    }else{
                        refreshState.postValue(Status.LOAD_MORE_FAILED)
                    }
                    networkState.postValue(NetworkState.error(it))
                }
            )
        // A new Listing is returned on each call, but it wraps the same three LiveData, and its
        // lambdas capture this call's merchantId, status and orderType.
        return Listing(
            goodsList,
            networkState,
            refreshState,
            refresh = {
                pageNo = 1
                requestGoods(merchantId, status, orderType)
            },
            retry = {
                requestGoods(merchantId, status, orderType)
            },
            loadMore = {
                requestGoods(merchantId, status, orderType)
            })
    }
}
