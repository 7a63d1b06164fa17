/*
 * Drives paged list loading. request() posts LOADING; once request(params) has stored a map and
 * createRequest() returns an Observable, mapRequest subscribes on io and handles results on the
 * main thread. Each outcome posts a refresh or load-more status, then a network state. A non-empty
 * result advances paging before the list is posted. Refresh and retry reset pageNo before calling
 * request(), and loadMore reuses the current value.
 */
package com.bratatro.citygroup.request.base

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.Status
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Function:请求
 */
abstract class ListRequest<R> {

    /**
     * When true, pages are numbered from 1 and pageNo counts up. When false, a null pageNo marks
     * the first page, and the last item of each non-empty result goes to updatePageId.
     */
    var usePageNo = true
    var lastPage: Long? = 1
    var pageNo: Long? = 1
    val networkState = MutableLiveData<NetworkState>()
    private val refreshState: MutableLiveData<Status> = MutableLiveData()
    private val resultLiveData = MutableLiveData<List<R>>()

    val listing = Listing(resultLiveData, networkState, refreshState,
            refresh = {
                resetRefresh()
                request()
            },
            retry = {
                resetRetry()
                request()
            },
            loadMore = {
                request()
            })
    private var paramsMap: Map<String, Any>? = null


    fun request(params:Map<String, Any>): Listing<R> {
        paramsMap = params
        return request()
    }

    @SuppressLint("CheckResult")
    open fun request(): Listing<R> {
        networkState.postValue(NetworkState.LOADING)
        paramsMap?.let {
            createRequest(it)?.let {
                mapRequest(it)
            }
        }
        return listing
    }

    open fun createRequest(params:Map<String, Any>): Observable<List<R>>? {
        return null
    }


    @SuppressLint("CheckResult")
    fun mapRequest(request: Observable<List<R>>) {
        request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->

                    if (isPageRefresh()) {
                        refreshState.postValue(Status.REFRESH_SUCCESS)
                    } else {
                        // An empty page after the first posts LOAD_MORE_END; any other result
                        // posts LOAD_MORE_SUCCESS.
                        refreshState.postValue(if (result != null && result.isEmpty()) Status.LOAD_MORE_END else Status.LOAD_MORE_SUCCESS)
                    }

                    networkState.postValue(NetworkState.LOADED)

                    // An empty result leaves the paging state untouched, so a later loadMore asks
                    // for the same page again.
                    if (result != null && result.isNotEmpty()) {
                        updatePage(result)
                    }
                    resultLiveData.postValue(result)

                }, { t ->

                    if (isPageRefresh()) {
                        refreshState.postValue(Status.REFRESH_FAILED)
                    } else {
                        refreshState.postValue(Status.LOAD_MORE_FAILED)
                    }
                    networkState.postValue(NetworkState.error(t))
                })

    }

    private fun isPageRefresh(): Boolean {
        // In numbered mode, pageNo 1 is a refresh while pageNo 3 or null counts as load-more. In
        // the other mode, only a null pageNo is a refresh.
        return if (usePageNo) pageNo != null && pageNo == 1L else pageNo == null
    }

    open fun updatePageId(last: R) {}

    private fun resetRefresh() {
        pageNo = if (usePageNo) 1 else null
    }

    private fun resetRetry() {
        // Failures never advance pageNo, so a page above 1 is asked for again as it is. At 1 or in
        // cursor mode, it falls back to lastPage.
        pageNo = if (usePageNo && pageNo != null) {
            if (pageNo!! > 1) {
                pageNo
            } else {
                lastPage
            }
        } else {
            lastPage
        }
    }

    private fun updatePage(result: List<R>) {
        if (usePageNo && pageNo != null) {
            // A non-empty page 2 moves pageNo to 3 for the next loadMore.
            pageNo = pageNo!!.plus(1)
        } else {
            // Keeps the pageNo this page was fetched with, so resetRetry can restore it, then
            // passes the last item to updatePageId.
            lastPage = pageNo
            updatePageId(result.last())
        }
    }
}
