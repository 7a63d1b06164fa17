/*
 * Base for single-result requests. request() posts LOADING and, only when the constructor was
 * given a params map, passes it to createRequest() and hands the returned Observable to
 * mapRequest. mapRequest runs the work on the io scheduler and handles results on the main thread,
 * posting LOADED and then the result, or an error state.
 */
package com.bratatro.citygroup.request.base

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

abstract class InfoRequest<R> {

    val networkState: MutableLiveData<NetworkState> = MutableLiveData()
    private val resultLiveData: MutableLiveData<R> = MutableLiveData()

    /**
     * The lambda calls request() on this object, so it runs whatever override a subclass provides.
     */
    val detailing: Detailing<R> = Detailing(resultLiveData, networkState, { this.request() })

    private var paramsMap: Map<String, Any>? = null


    constructor()

    constructor(paramsMap:Map<String, Any>) {
        this.paramsMap = paramsMap
    }

    @SuppressLint("CheckResult")
    open fun request(): Detailing<R> {
        networkState.postValue(NetworkState.LOADING)
        // With the no-argument constructor, or when the default createRequest() returns null, only
        // LOADING is posted and the state stays at LOADING.
        paramsMap?.let {
            createRequest(it)?.let {
                mapRequest(it)
            }
        }

        return detailing
    }

    open fun createRequest(params:Map<String, Any>): Observable<R>? {
        return null
    }



    @SuppressLint("CheckResult")
    fun mapRequest(request: Observable<R>) {
        request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->

                    networkState.postValue(NetworkState.LOADED)
                    resultLiveData.postValue(result)

                }, { t ->

                    networkState.postValue(NetworkState.error(t))
                })

    }


}
