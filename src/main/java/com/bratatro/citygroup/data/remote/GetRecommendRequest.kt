/*
 * Loads recommended goods from GoodsService page by page, ten per request, and publishes them
 * through one Listing built once in init. requestRecommend stores its query arguments in fields
 * before calling, so the refresh, retry and loadMore lambdas replay the most recent query. The
 * page counter is shared across calls: refresh resets it to 1 and a non-empty response advances
 * it, while failures and empty pages leave it unchanged.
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

/**
 * Handles a Recommend request.
 */

class GetRecommendRequest {

    /**
     * Page sent with the next request. Only the refresh lambda sets it back to 1, so calling
     * requestRecommend with a new query keeps the current page.
     */
    private var pageNo: Int = 1
    private var longitude: Double? = null
    private var latitude: Double? = null
    private var name: String? = null
    private var userCity: String? = null
    private val recommendList: MutableLiveData<List<Goods>> = MutableLiveData()
    private val networkState : MutableLiveData<NetworkState> = MutableLiveData()
    private val refreshState: MutableLiveData<Status> = MutableLiveData()
    /**
     * Created once in init and returned by every requestRecommend call, so all callers share the
     * same LiveData.
     */
    var listing: Listing<Goods>

    init {
        // The lambdas read the fields when they are invoked, not when they are built, so they use
        // whatever query was stored last. Invoking them before requestRecommend sends null for
        // every query value.
        listing =  Listing(
                pagedList = recommendList,
                networkState = networkState,
                refreshState = refreshState,
                refresh = {
                    pageNo = 1
                    requestRecommend(longitude, latitude, name, userCity)
                },
                retry = {
                    requestRecommend(longitude, latitude, name, userCity)
                },
                loadMore = {
                    requestRecommend(longitude, latitude, name, userCity)
                })
    }

    @SuppressLint("CheckResult")
    fun requestRecommend(longitude: Double?, latitude: Double?, name: String?, userCity: String?): Listing<Goods> {
        this.longitude = longitude
        this.latitude = latitude
        this.name = name
        this.userCity = userCity
        networkState.postValue(NetworkState.LOADING)
        refreshState.postValue(if (pageNo == 1) Status.REFRESH else Status.LOAD_MORE)
        val goodsService = RetrofitManager.retrofit.create(GoodsService::class.java)
        goodsService.getRecommend(longitude, latitude, name, userCity, pageNo, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (pageNo == 1) {
                        refreshState.postValue(Status.REFRESH_SUCCESS)
                    } else {
                        refreshState.postValue(if (it != null && it.isEmpty()) Status.LOAD_MORE_END else Status.LOAD_MORE_SUCCESS)
                    }
                    networkState.postValue(NetworkState.LOADED)
                    if (it != null && it.isNotEmpty()) pageNo++
                    recommendList.postValue(it)
                },{
                    if (pageNo == 1) {
                        refreshState.postValue(Status.REFRESH_FAILED)
                    } else {
                        refreshState.postValue(Status.LOAD_MORE_FAILED)
                    }
                    networkState.postValue(NetworkState.error(it))
                })
        return listing
    }
}
