package com.bratatro.citygroup.request.base

import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.NetworkState
import io.reactivex.Observable

abstract class ListRequestP2<R, P1, P2>(var p1: P1?, var p2: P2?) : ListRequest<R>() {


    /**
     * Subscribes straight to createRequest(); the params map and request(params) play no part.
     */
    override fun request(): Listing<R> {
        networkState.postValue(NetworkState.LOADING)
        mapRequest(createRequest())
        return listing
    }

    abstract fun createRequest(): Observable<List<R>>
}
