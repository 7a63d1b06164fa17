/*
 * Turns a longitude/latitude pair into an Address through CommonService and posts progress and the
 * result to LiveData. The coordinates of the latest call are stored so that the single Detailing's
 * retry lambda can repeat that call. A retry made before any call does nothing.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.CommonService
import com.bratatro.citygroup.data.model.Address
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GetAddressRequest{
    private val resultLiveData = MutableLiveData<Address>()
    private val networkState = MutableLiveData<NetworkState>()
    /**
     * Both stay null until the first requestAddress call, and the retry lambda checks both before
     * using them.
     */
    private var longitude:Double? = null
    private var latitude:Double? = null
    private val detailing = Detailing(resultLiveData,networkState){
        if (longitude != null && latitude != null){
            requestAddress(longitude!!,latitude!!)
        }
    }
    @SuppressLint("CheckResult")
    fun requestAddress(longitude: Double,latitude:Double):Detailing<Address>{
        this.longitude = longitude
        this.latitude = latitude
        networkState.postValue(NetworkState.LOADING)
        // Longitude is passed before latitude, in the same order as this method's parameters.
        RetrofitManager.retrofit.create(CommonService::class.java)
            .getAddress(longitude,latitude)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    networkState.postValue(NetworkState.LOADED)
                    resultLiveData.postValue(it)
                },
                {
                    networkState.postValue(NetworkState.error(it))
                }
            )
        // Every call returns the same Detailing object, so observers attached after the first call
        // still see later results.
        return detailing
    }
}
