/*
 * Asks the repository for service cities and splits the returned Detailing into two LiveData
 * streams: one for network state and one for the city list.
 */
package com.bratatro.citygroup.module.home.choosecity

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.data.model.Address
import com.bratatro.citygroup.repository.CommonRepository
import com.bratatro.citygroup.repository.Detailing

class ChooseCityViewModel(application: Application) : AndroidViewModel(application) {

    private val repository by lazy { CommonRepository.getInstance() }

    private val cityResult = MutableLiveData<Detailing<List<Address.City>>>()
    /**
     * Each new Detailing switches both streams to its own sources, so observers follow only the
     * latest request.
     */
    val cityStatus = Transformations.switchMap(cityResult) { it.networkState }
    val city = Transformations.switchMap(cityResult) { it.data }

    fun requestCities() {
        // postValue applies the result on the main thread later.
        cityResult.postValue(repository.getServiceCity())
    }
}
