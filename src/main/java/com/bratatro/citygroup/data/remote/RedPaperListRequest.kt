/*
 * Pages through a user's red packets, which are either expired or still valid, and exposes each
 * page, a NetworkState and a refresh/load-more Status as LiveData. The Listing is built once in
 * init, and its refresh, retry and loadMore lambdas all call requestRedPaperList with the last
 * userId and flag. pageNo is the state these calls share: refresh resets it to 1, a non-empty
 * reply moves it forward, and retry and loadMore just request whatever page it currently holds.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData

import com.bratatro.citygroup.api.MineService
import com.bratatro.citygroup.data.model.RedPacket
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RedPaperListRequest {
    /**
     * Null until the first request; before then the Listing lambdas send 0 as the user id.
     */
    private var userId: Int?= null
    private var redPaperExpire = false
    /**
     * The next page to fetch, starting at 1; page 1 is treated as a refresh and any higher page as
     * a load-more.
     */
    private var pageNo = 1

    private val redPaperList = MutableLiveData<List<RedPacket>>()
    private val networkState = MutableLiveData<NetworkState>()
    private val refreshState = MutableLiveData<Status>()
    /**
     * Created once and returned by every call, so observers attach to the same holders for the
     * whole session.
     */
    var listing: Listing<RedPacket>

    init {
        // loadMore and retry are identical. After a failure pageNo has not moved, so either one
        // re-requests the page that failed.
        listing = Listing(
                pagedList = redPaperList,
                networkState = networkState,
                refreshState = refreshState,
                refresh = {
                    pageNo = 1
                    requestRedPaperList(userId?: 0, redPaperExpire)
                },
                retry = {
                    requestRedPaperList(userId?: 0, redPaperExpire)
                },
                loadMore = {
                    requestRedPaperList(userId?: 0, redPaperExpire)
                }
        )
    }

    @SuppressLint("CheckResult")
    fun requestRedPaperList(userId: Int, redPaperExpire: Boolean): Listing<RedPacket> {
        // Stored so the Listing lambdas can repeat the request without the caller passing the
        // arguments again.
        this.userId = userId
        this.redPaperExpire = redPaperExpire
        networkState.postValue(NetworkState.LOADING)
        // Example: the first call has pageNo 1 and posts REFRESH; after a non-empty first page
        // pageNo is 2, so the next call posts LOAD_MORE.
        refreshState.postValue(if (pageNo == 1) Status.REFRESH else Status.LOAD_MORE)

        // last argument selects expired (2) or still valid (1) red packets
        RetrofitManager.retrofit.create(MineService::class.java).mineRedPaper(userId, pageNo, 10,
                if (redPaperExpire) 2 else 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (pageNo == 1) {
                        refreshState.postValue(Status.REFRESH_SUCCESS)
                    } else {
                        // An empty later page means the list is exhausted (LOAD_MORE_END). A null
                        // reply or null list is not counted as empty here, so it reports
                        // LOAD_MORE_SUCCESS.
                        refreshState.postValue(if (it?.redPaper?.isEmpty()==true) {Status.LOAD_MORE_END} else {Status.LOAD_MORE_SUCCESS})
                    }
                    networkState.postValue(NetworkState.LOADED)
                    // pageNo only advances on a non-empty list. After an empty or null page, a
                    // further loadMore asks for the same page again.
                    if (it?.redPaper?.isEmpty()==false) {
                        pageNo++
                    }
                    // Only the current page is posted, not a running total, so observers must
                    // append load-more pages themselves; this may post null.
                    redPaperList.postValue(it?.redPaper)
                }, {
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
