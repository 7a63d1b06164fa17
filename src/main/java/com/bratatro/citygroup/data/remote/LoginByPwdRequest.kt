/*
 * Sends a parameter map to MineService's loginByPassword and reports the returned User and the
 * load state on two LiveData fields wrapped in one Detailing. Each requestLogin call saves its map
 * first, so the Detailing's lambda can resend the same parameters; until a map is saved, the
 * lambda is a no-op. Callers get back the same Detailing every time.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.MineService
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LoginByPwdRequest {
    private val resultLiveData = MutableLiveData<User>()
    private val networkState = MutableLiveData<NetworkState>()
    private val detailing: Detailing<User> = Detailing(resultLiveData, networkState, {
        paramsMap?.let { requestLogin(it) }
    })
    /**
     * The map from the most recent requestLogin call.
     */
    private var paramsMap: Map<String, String>? = null

    /**
     * The Disposable from subscribe is dropped; this annotation silences the lint check that flags
     * it.
     */
    @SuppressLint("CheckResult")
    fun requestLogin(params: Map<String, String>): Detailing<User> {
        paramsMap = params
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(MineService::class.java)
                .loginByPassword(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    resultLiveData.postValue(it)
                }, {
                    networkState.postValue(NetworkState.error(it))
                })
        return detailing
    }
}
