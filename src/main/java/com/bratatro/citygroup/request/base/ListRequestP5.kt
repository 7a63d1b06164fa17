/*
 * Five-parameter list variant. The listing's refresh, retry and loadMore all lead here, and each
 * call subscribes to a fresh createRequest() that can read p1 to p5.
 */
package com.bratatro.citygroup.request.base

import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.NetworkState
import io.reactivex.Observable

abstract class ListRequestP5<R, P1, P2, P3, P4, P5>(var p1: P1?, var p2: P2?, var p3: P3?, var p4: P4?, var p5: P5?) : ListRequest<R>() {


    override fun request(): Listing<R> {
        networkState.postValue(NetworkState.LOADING)
        mapRequest(createRequest())
        return listing
    }

    abstract fun createRequest(): Observable<List<R>>
}
