/*
 * Fetches one group's details through GoodsService and reports them on two LiveData fields, one
 * for the result and one for the load state, both wrapped in a single Detailing. requestGroupInfo
 * records the id, posts LOADING, runs the call on the io scheduler and, on the main thread, posts
 * either LOADED plus the data or an error state. The stored id is what lets the Detailing's lambda
 * rerun the same request.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.GoodsService
import com.bratatro.citygroup.data.model.GroupInfo
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GroupInfoRequest {
    private val resultLiveData = MutableLiveData<GroupInfo>()
    private val networkState = MutableLiveData<NetworkState>()
    /**
     * The lambda repeats the last request; until requestGroupInfo has stored a groupId it does
     * nothing.
     */
    private val detailing: Detailing<GroupInfo> = Detailing(resultLiveData, networkState, {
        groupId?.let { requestGroupInfo(it) }
    })
    /**
     * Set by each requestGroupInfo call and read by the lambda above; null until the first call.
     */
    private var groupId: Int? = null

    /**
     * The Disposable returned by subscribe is not kept; this annotation silences the lint check
     * that flags that.
     */
    @SuppressLint("CheckResult")
    fun requestGroupInfo(groupId: Int): Detailing<GroupInfo> {
        this.groupId = groupId
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(GoodsService::class.java)
                .getGroupInfo(groupId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    resultLiveData.postValue(it)
                }, {
                    networkState.postValue(NetworkState.error(it))
                })
        // The same Detailing is returned on every call, so repeat calls feed the LiveData that
        // callers already observe.
        return detailing
    }
}
