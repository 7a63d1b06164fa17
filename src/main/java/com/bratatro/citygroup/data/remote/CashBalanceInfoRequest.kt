/*
 * Fetches balance information for one user and exposes it through LiveData. requestInfo posts
 * LOADING and runs the call on the io scheduler. On the main thread it then posts LOADED with the
 * BalanceInfo, or an error state.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.FinanceService
import com.bratatro.citygroup.data.model.BalanceInfo
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CashBalanceInfoRequest {
    private val result = MutableLiveData<BalanceInfo>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestInfo(
        userId: Int
    ): Detailing<BalanceInfo> {
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(FinanceService::class.java)
            .getBalanceInfo(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                networkState.postValue(NetworkState.LOADED)
                result.postValue(it)
            }, {
                networkState.postValue(NetworkState.error(it))
            })

        // Each call returns a new Detailing over the same two LiveData fields. Its callback
        // repeats the request for the same userId, so results land where existing observers
        // already look.
        return Detailing(result, networkState) {
            requestInfo(userId)
        }

    }


}
