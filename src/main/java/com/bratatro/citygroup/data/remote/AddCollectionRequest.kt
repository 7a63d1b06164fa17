/*
 * Sends one collection operation for a user and goods item to the server and reports the outcome
 * through LiveData. Each requestCollect call posts LOADING and runs the call on the io scheduler.
 * On the main thread it then posts LOADED with the Result, or an error state. The returned
 * Detailing wraps the two LiveData fields this instance owns, so every call writes into the same
 * pair.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.MineService
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.request.Result
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AddCollectionRequest {
    private val updateData = MutableLiveData<Result>()
    private val networkState = MutableLiveData<NetworkState>()


    /**
     * The Disposable returned by subscribe is not kept; this annotation silences the lint warning
     * about that.
     */
    @SuppressLint("CheckResult")
    fun requestCollect(
        userId: Int,
        goodsId: Int,
        operationType: Int
    ): Detailing<Result> {

        networkState.postValue(NetworkState.LOADING)

        RetrofitManager.retrofit.create(MineService::class.java)
            .addCollection((hashMapOf<String, Any>().apply {
                put("userId", userId)
                put("goodsId", goodsId)
                put("operationType", operationType)

            }))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                networkState.postValue(NetworkState.LOADED)
                updateData.postValue(it)
            }, {
                networkState.postValue(NetworkState.error(it))
            })

        // The callback reruns the request with the same userId, goodsId and operationType.
        return Detailing(updateData, networkState) {
            requestCollect(userId, goodsId, operationType)
        }

    }


}
