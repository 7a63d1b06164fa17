/*
 * Exposes two repository requests, balance info and a cash withdrawal, as LiveData for a view.
 * Each call posts the Detailing that the repository returns into a private MutableLiveData.
 * switchMap then points the public data and network-state streams at that newest Detailing, so
 * observers follow only the latest request.
 */
package com.bratatro.citygroup.module.mine.withdraw

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.data.model.BalanceInfo
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.request.Result

class WithdrawViewModel(val mineRepository: MineRepository, application: Application) : AndroidViewModel(application) {

    private val result = MutableLiveData<Detailing<BalanceInfo>>()
    /**
     * When a new Detailing is posted, switchMap drops the previous one's source, so an older
     * request cannot overwrite newer results.
     */
    val resultData: LiveData<BalanceInfo> = Transformations.switchMap(result) { it.data }
    val networkState: LiveData<NetworkState> = Transformations.switchMap(result) { it.networkState }

    private val cash = MutableLiveData<Detailing<Result>>()
    val cashResult: LiveData<Result> = Transformations.switchMap(cash) { it.data }
    val cashNet: LiveData<NetworkState> = Transformations.switchMap(cash) { it.networkState }

    fun cashInfo() {
        result.postValue(mineRepository.cashBalanceInfo())
    }

    fun cashMoney(account: String, accountType: Int, amount: Double) {
        cash.postValue(mineRepository.cashMoney(account, accountType, amount))
    }

}
