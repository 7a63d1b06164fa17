/*
 * Sends a user's new nickname or avatar URL to the server and exposes the reply through LiveData.
 * Each method posts LOADING and builds a map of fields. It runs the call on the io scheduler, then
 * on the main thread posts LOADED plus the Result, or an error state built from the Throwable.
 * Both methods write into the same two LiveData fields, so a nickname reply and an avatar reply
 * reach the same observers.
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
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

class ChangeUserInfoRequest {

    /**
     * Shared by both methods and by every repeated call, so it holds only the most recently posted
     * Result.
     */
    private val updateData = MutableLiveData<Result>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun changeNickname(userId: Int, nickname: String): Detailing<Result> {
        networkState.postValue(NetworkState.LOADING)
        val apiService = RetrofitManager.getRetrofit().create(MineService::class.java)
        val map = HashMap<String, Any>()
        map["userId"] = userId
        map["nickName"] = nickname
        apiService.changeNickname(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // LOADED is posted before the data, so an observer of networkState may see the
                // finished state just before the Result arrives.
                networkState.postValue(NetworkState.LOADED)
                updateData.postValue(it)
            }, Consumer {
                networkState.postValue(NetworkState.error(it))
            })
        // Every returned Detailing wraps the same LiveData instances, and its lambda repeats the
        // call with the same userId and nickname.
        return Detailing(updateData, networkState) { changeNickname(userId, nickname) }
    }

    @SuppressLint("CheckResult")
    fun changeAvatar(userId: Int, url: String): Detailing<Result> {
        networkState.postValue(NetworkState.LOADING)
        val apiService = RetrofitManager.getRetrofit().create(MineService::class.java)
        val map = HashMap<String, Any>()
        map["userId"] = userId
        map["url"] = url
        apiService.changeAvatar(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                networkState.postValue(NetworkState.LOADED)
                updateData.postValue(it)
            }, Consumer {
                networkState.postValue(NetworkState.error(it))
            })
        return Detailing(updateData, networkState) { changeAvatar(userId, url) }
    }

}
