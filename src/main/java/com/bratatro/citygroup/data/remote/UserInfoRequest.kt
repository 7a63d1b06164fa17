/*
 * Fetches the Mine page user info for one user id through MineService and publishes it, with a
 * separate LiveData for the loading state. Each call returns a new Detailing over the same two
 * LiveData fields. Its block repeats the request for the user id that call captured.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.MineService
import com.bratatro.citygroup.data.model.MinePageUserInfo
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * 我的界面用户信息
 */
class UserInfoRequest {

    /**
     * Kept across calls, so observers of an earlier Detailing also receive results from later
     * requests for other ids.
     */
    private val resultLiveData = MutableLiveData<MinePageUserInfo>()

    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestUserInfo(userId: Int): Detailing<MinePageUserInfo> {
        networkState.postValue(NetworkState.LOADING)
        val service = RetrofitManager.getRetrofit().create(MineService::class.java)
        service.userInfo(userId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    networkState.postValue(NetworkState.LOADED)
                    resultLiveData.postValue(it)
                }, Consumer {
                    networkState.postValue(NetworkState.error(it))
                })

        return Detailing(resultLiveData, networkState) { requestUserInfo(userId) }
    }
}
