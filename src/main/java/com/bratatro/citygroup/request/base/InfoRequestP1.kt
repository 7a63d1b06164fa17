/*
 * Single-parameter variant. Each request() ignores any params map and subscribes to a fresh
 * createRequest(), which can read p1.
 */
package com.bratatro.citygroup.request.base

import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import io.reactivex.Observable

abstract class InfoRequestP1<R, P1>(var p1: P1?) : InfoRequest<R>() {


    override fun request(): Detailing<R> {
        networkState.postValue(NetworkState.LOADING)
        mapRequest(createRequest())
        return detailing
    }

    abstract fun createRequest(): Observable<R>
}
