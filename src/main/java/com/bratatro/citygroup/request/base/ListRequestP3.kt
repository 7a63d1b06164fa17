/*
 * Three-parameter list variant. Refresh, retry and loadMore all reach this request(), which
 * subscribes to a fresh createRequest() that can read p1 to p3.
 */
package com.bratatro.citygroup.request.base

import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.NetworkState
import io.reactivex.Observable

abstract class ListRequestP3<R, P1, P2, P3>(var p1: P1?, var p2: P2?, var p3: P3?) : ListRequest<R>() {

    override fun request(): Listing<R> {
        networkState.postValue(NetworkState.LOADING)
        mapRequest(createRequest())
        return listing
    }

    abstract fun createRequest(): Observable<List<R>>
}
