/*
 * Loads a user's collected goods page by page, using the last item's collectionId as the cursor
 * for the next page. Each call posts LOADING and a refresh or load-more status, then asks for 10
 * items from the current cursor. On reply it posts the matching success, end or failure status
 * before the list. The Listing's refresh lambda clears the cursor and starts over, and its last
 * lambda fetches from the stored cursor.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.MineService
import com.bratatro.citygroup.data.model.CollectionListResult
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class CollectionListRequest {

    /**
     * A null value means the next request loads the first page; otherwise it holds the
     * collectionId of the last item received.
     */
    private var pageId: Int? = null
    private val collectionList = MutableLiveData<List<Goods>>()
    private val networkState = MutableLiveData<NetworkState>()
    private val refreshState = MutableLiveData<Status>()

    @SuppressLint("CheckResult")
    fun requestCollectionList(userId: Int, longitude: Double?, latitude: Double?): Listing<Goods> {
        networkState.postValue(NetworkState.LOADING)
        refreshState.postValue(if (pageId == null) Status.REFRESH else Status.LOAD_MORE)
        val apiService = RetrofitManager.getRetrofit().create(MineService::class.java)
        apiService.getUserCollectionList(userId, longitude, latitude, pageId, 10)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<CollectionListResult> {
                if (pageId == null) {
                    refreshState.postValue(Status.REFRESH_SUCCESS)
                } else {
                    // Only a later page can signal the end: an empty first page still posts
                    // REFRESH_SUCCESS.
                    refreshState.postValue(if (it?.userCollectionList?.isEmpty() == true) Status.LOAD_MORE_END else Status.LOAD_MORE_SUCCESS)
                }
                networkState.postValue(NetworkState.LOADED)
                if (!it?.userCollectionList.isNullOrEmpty()) {
                    // Example: a first page whose last item has collectionId 57 sets pageId to 57,
                    // and the next call passes 57 as the page argument. An empty or null list
                    // leaves the cursor unchanged.
                    pageId = it!!.userCollectionList!!.last().collectionId
                }
                // Posts only the newly received page, not an accumulated list, and posts null when
                // the reply carries no list.
                collectionList.postValue(it?.userCollectionList)
            }, Consumer {
                if (pageId == null) {
                    refreshState.postValue(Status.REFRESH_FAILED)
                } else {
                    refreshState.postValue(Status.LOAD_MORE_FAILED)
                }
                networkState.postValue(NetworkState.error(it))
            })
        val refresh: () -> Unit = { pageId = null; requestCollectionList(userId, longitude, latitude) }
        return Listing(collectionList, networkState, refreshState, refresh, {}) { requestCollectionList(userId, longitude, latitude) }
    }

}
