/*
 * Runs the set-password request for SetPwdAct. Each setPwd call puts the repository's Detailing
 * into setPwdResult. Two switchMaps then split it into a network-state stream and a data stream
 * that the activity observes.
 */
package com.bratatro.citygroup.module.mine.password

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.LoginRepository
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.request.Result

class SetPwdViewModel(application: Application): AndroidViewModel(application) {

    private val loginRepository = LoginRepository.getInstance()

    /**
     * Each new value moves both derived streams onto the new request's LiveData and drops those of
     * the previous request.
     */
    val setPwdResult = MutableLiveData<Detailing<Result>>()

    val setPwdStatus: LiveData<NetworkState> = Transformations.switchMap(setPwdResult) { it.networkState }
    val setPwd: LiveData<Result> = Transformations.switchMap(setPwdResult) { it.data }

    fun setPwd(userId: Int, password: String) {
        // postValue lets this be called from any thread, and the switch then happens later on the
        // main thread.
        setPwdResult.postValue(loginRepository.setPwd(userId, password))
    }

}
