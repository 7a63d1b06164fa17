/*
 * Loads a Banner from MineService with no arguments and publishes it, together with network state,
 * through one Detailing created with the instance. That Detailing's retry simply calls
 * requestBanner again.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.MineService
import com.bratatro.citygroup.data.model.Banner
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GetBannerRequest{
    private val banner = MutableLiveData<Banner>()
    private val networkState = MutableLiveData<NetworkState>()
    private val detailing = Detailing(banner,networkState){
        requestBanner()
    }
    @SuppressLint("CheckResult")
    fun requestBanner():Detailing<Banner>{
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(MineService::class.java)
            .banner()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The banner is posted before LOADED, the reverse of the order used for red
                    // packets.
                    banner.postValue(it)
                    networkState.postValue(NetworkState.LOADED)
                },{
                    networkState.postValue(NetworkState.error(it))
                }
            )
        // Each call returns this same Detailing, so repeated requests feed the same observers.
        return detailing
    }
}
