/*
 * Fetches the category list for an optional user city and publishes it, together with the call's
 * network state, through LiveData. The call runs on the io scheduler and its results are posted
 * from the main thread.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.GoodsService
import com.bratatro.citygroup.data.model.Category
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CategoryRequest {
    private val resultLiveData = MutableLiveData<List<Category>>()
    private val networkState = MutableLiveData<NetworkState>()

    @SuppressLint("CheckResult")
    fun requestCategory(userCity: String?): Detailing<List<Category>> {

        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.retrofit.create(GoodsService::class.java)
                .getCategoryList(userCity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    resultLiveData.postValue(it)
                }, {
                    networkState.postValue(NetworkState.error(it))
                })

        // Each call returns a new Detailing that wraps the same two LiveData fields. Its callback
        // repeats the request for the same city.
        return Detailing(resultLiveData, networkState) { requestCategory(userCity) }
    }
}
