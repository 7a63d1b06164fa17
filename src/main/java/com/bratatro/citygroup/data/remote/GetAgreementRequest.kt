/*
 * Fetches an Agreement for an integer type through CommonService and publishes it, together with
 * network state, through one Detailing created with the instance. The type from the last call is
 * kept so that a retry asks for the same agreement.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.CommonService
import com.bratatro.citygroup.data.model.Agreement
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GetAgreementRequest {
    private val agreement = MutableLiveData<Agreement>()
    private val networkState = MutableLiveData<NetworkState>()
    /**
     * Defaults to 0, so a retry before any getAgreement call requests type 0.
     */
    private var type:Int = 0
    private val detailing = Detailing(agreement,networkState){
        getAgreement(type)
    }
    @SuppressLint("CheckResult")
    fun getAgreement(type:Int):Detailing<Agreement>{
        this.type = type
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit
            .create(CommonService::class.java)
            .getAgreement(this.type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The agreement is posted before LOADED, so observers can receive the data
                    // before the state changes.
                    agreement.postValue(it)
                    networkState.postValue(NetworkState.LOADED)
                },
                {
                    // An error leaves agreement holding any earlier value.
                    networkState.postValue(NetworkState.error(it))
                }
            )
        return detailing
    }
}
