/*
 * Four-parameter variant. Each request() call ignores the params map and subscribes to a fresh
 * createRequest(), which has p1 to p4 available.
 */
package com.bratatro.citygroup.request.base

import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import io.reactivex.Observable

abstract class InfoRequestP4<R, P1, P2, P3, P4>(var p1: P1?, var p2: P2?, var p3: P3?, var p4: P4?) : InfoRequest<R>() {


    override fun request(): Detailing<R> {
        networkState.postValue(NetworkState.LOADING)
        mapRequest(createRequest())
        return detailing
    }

    abstract fun createRequest(): Observable<R>
}
