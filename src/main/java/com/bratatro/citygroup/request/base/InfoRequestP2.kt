/*
 * Two-parameter variant. Every request() skips the params map and subscribes to a new
 * createRequest(), which can use p1 and p2.
 */
package com.bratatro.citygroup.request.base

import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import io.reactivex.Observable

abstract class InfoRequestP2<R, P1, P2>(var p1: P1?, var p2: P2?) : InfoRequest<R>() {

    override fun request(): Detailing<R> {
        networkState.postValue(NetworkState.LOADING)
        mapRequest(createRequest())
        return detailing
    }

    abstract fun createRequest(): Observable<R>
}
