package com.bratatro.citygroup.request.base

import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.NetworkState
import io.reactivex.Observable

/**
 * Function:请求基类 参数P1
 */
abstract class ListRequestP1<R, P1>(var p1: P1?) : ListRequest<R>() {

    /**
     * This ignores the params map, so request(params) is not needed. Every call subscribes to
     * createRequest().
     */
    override fun request(): Listing<R> {
        networkState.postValue(NetworkState.LOADING)
        mapRequest(createRequest())
        return listing
    }

    abstract fun createRequest(): Observable<List<R>>
}
