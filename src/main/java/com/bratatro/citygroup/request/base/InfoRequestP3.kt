/*
 * Three-parameter variant. request() bypasses the params map, and each call subscribes to a newly
 * built createRequest(), which can read p1 to p3.
 */
package com.bratatro.citygroup.request.base

import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import io.reactivex.Observable

abstract class InfoRequestP3<R, P1, P2, P3>(var p1: P1?, var p2: P2?, var p3: P3?) : InfoRequest<R>() {


    override fun request(): Detailing<R> {
        networkState.postValue(NetworkState.LOADING)
        mapRequest(createRequest())
        return detailing
    }

    abstract fun createRequest(): Observable<R>
}
