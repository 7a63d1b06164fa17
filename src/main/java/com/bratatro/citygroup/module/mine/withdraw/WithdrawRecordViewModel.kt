/*
 * Holds the current Listing from MineRepository and exposes its records, refresh state and network
 * state through switchMap, so each new Listing posted to result rebinds all three streams.
 */
package com.bratatro.citygroup.module.mine.withdraw

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import com.bratatro.citygroup.data.model.WithdrawRecord
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.Status

class WithdrawRecordViewModel(val mineRepository: MineRepository, application: Application) : AndroidViewModel(application) {

    private val result = MutableLiveData<Listing<WithdrawRecord>>()

    val cashRecord: LiveData<List<WithdrawRecord>> = Transformations.switchMap(result) { it.pagedList }

    val refresh: LiveData<Status> = Transformations.switchMap(result) { it.refreshState }

    val networkState: LiveData<NetworkState> = Transformations.switchMap(result) { it.networkState }

    /**
     * postValue delivers the Listing to the main thread later, so refreshInfo and loadMoreInfo do
     * nothing until result holds a Listing.
     */
    fun requestInfo() {
        result.postValue(mineRepository.getCashRecordList())
    }

    fun refreshInfo() {
        result.value?.refresh?.invoke()
    }

    fun loadMoreInfo() {
        result.value?.loadMore?.invoke()
    }

}
