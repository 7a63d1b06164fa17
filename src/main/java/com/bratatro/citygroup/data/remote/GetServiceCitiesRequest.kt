/*
 * Fetches the list of service cities from CommonService on an IO thread and exposes it through a
 * Detailing. The request takes no arguments, so the retry block simply calls requestCity again.
 * That call posts LOADING once more and writes into the same LiveData fields.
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

/**
 * Handles a service cities request.
 */

class GetServiceCitiesRequest {

    private val resultLiveData: MutableLiveData<List<Address.City>> = MutableLiveData()
    private val networkState : MutableLiveData<NetworkState> = MutableLiveData()

    @SuppressLint("CheckResult")
    fun requestCity(): Detailing<List<Address.City>> {
        networkState.postValue(NetworkState.LOADING)
        val commonService = RetrofitManager.retrofit.create(CommonService::class.java)
        commonService.getServiceCities()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // LOADED is posted before the list, so an observer of networkState can see
                    // LOADED before resultLiveData changes.
                    networkState.postValue(NetworkState.LOADED)
                    resultLiveData.postValue(it)
                },{networkState.postValue(NetworkState.error(it))})
        return Detailing(resultLiveData, networkState) {
            requestCity()
        }
    }
}
