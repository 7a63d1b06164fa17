/*
 * Runs the profile actions of logout, nickname change, image upload and avatar change by posting
 * each repository call's Detailing wrapper into a MutableLiveData trigger.
 * Transformations.switchMap splits each trigger into a data stream and a network-state stream.
 * Nickname and avatar changes share one trigger, so both report through the same pair.
 */
package com.bratatro.citygroup.module.mine.userinfo

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.request.Result

import java.io.File

class UserInfoViewModel(val mineRepository: MineRepository, application: Application) : AndroidViewModel(application) {
    private val result = MutableLiveData<Detailing<Result>>()
    /**
     * switchMap drops the previous wrapper's source, so observers see only the latest request's
     * data.
     */
    val resultData: LiveData<Result> = Transformations.switchMap(result) { it.data }
    val networkState: LiveData<NetworkState> = Transformations.switchMap(result) { it.networkState }

    val imgUrlResult = MutableLiveData<Detailing<List<String>>>()
    val imgUrlStatus: LiveData<NetworkState> = Transformations.switchMap(imgUrlResult) { it.networkState }
    val imgUrl: LiveData<List<String>> = Transformations.switchMap(imgUrlResult) { it.data }

    val exitLoginResult = MutableLiveData<Detailing<Result>>()
    val exitLoginStatus: LiveData<NetworkState> = Transformations.switchMap(exitLoginResult) { it.networkState }
    val exitLogin: LiveData<Result> = Transformations.switchMap(exitLoginResult) { it.data }

    fun loginOut() {
        // postValue allows calling from any thread and delivers the wrapper on the main thread.
        exitLoginResult.postValue(mineRepository.exitLogin())
    }

    fun changeNickname(nickname: String) {
        result.postValue(mineRepository.changeNickname(nickname))
    }

    fun requestUpload(file: List<File>) {
        imgUrlResult.postValue(mineRepository.uploadFile("image", file))
    }

    fun changeAvatar(url: String) {
        result.postValue(mineRepository.changeAvatar(url))
    }

}
