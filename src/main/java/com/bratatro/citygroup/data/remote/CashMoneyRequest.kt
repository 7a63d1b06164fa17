/*
 * Submits a cashMoney request carrying account, account type, amount and user id, and reports the
 * server's Result through LiveData. The four arguments become a map body and the call runs on the
 * io scheduler. On the main thread it then posts LOADED with the result, or an error state.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.FinanceService
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.request.Result
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CashMoneyRequest {
    private val result = MutableLiveData<Result>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestCashMoney(
        account: String,
        accountType: Int,
        amount: Double,
        userId: Int
    ): Detailing<Result> {
        // LOADING is posted before the service call is even created.
        networkState.postValue(NetworkState.LOADING)

        RetrofitManager.retrofit.create(FinanceService::class.java)
            .cashMoney(hashMapOf<String, Any>().apply {
                put("account", account)
                put("accountType", accountType)
                put("amount", amount)
                put("userId", userId)
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                networkState.postValue(NetworkState.LOADED)
                result.postValue(it)
            }, {
                networkState.postValue(NetworkState.error(it))
            })

        return Detailing(result, networkState) {
        }

    }


}
