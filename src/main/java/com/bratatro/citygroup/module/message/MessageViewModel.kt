/*
 * Keeps the latest message summary request in one LiveData holder. resultData and networkState
 * both switch to the matching stream of each new Detailing, so both views follow the same request.
 * messagePageInfo posts a new request only when a cached user exists.
 */
package com.bratatro.citygroup.module.message

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.data.remote.MessagePageResult
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.NetworkState
import com.github.carecluse.superutil.CacheDoubleUtils

/**
 * 消息列表
 */
class MessageViewModel(val mineRepository: MineRepository, application: Application) :
    AndroidViewModel(application) {
    private val result = MutableLiveData<Detailing<MessagePageResult>>()

    /**
     * Because of switchMap, observers stop receiving from an older request once a newer Detailing
     * is posted.
     */
    val resultData = Transformations.switchMap<Detailing<MessagePageResult>, MessagePageResult>(
        result
    ) { it.data }
    val networkState = Transformations.switchMap<Detailing<MessagePageResult>, NetworkState>(
        result
    ) { it.networkState }

    fun messagePageInfo() {
        // If no user is cached under "user_info", nothing is posted, and observers keep their last
        // values.
        val user = CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR)
        if (user != null) {
            // postValue lets this be called from any thread. The value reaches observers on the
            // main thread.
            result.postValue(mineRepository.messagePageInfo())
        }
    }

}
