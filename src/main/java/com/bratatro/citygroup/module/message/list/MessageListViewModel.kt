/*
 * Holds the current Listing from MineRepository and exposes its list, refresh-status and
 * network-state streams, while refresh and loadMore call that Listing's own callbacks.
 */
package com.bratatro.citygroup.module.message.list

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.data.model.GroupMessage
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.Status

class MessageListViewModel(val mineRepository: MineRepository
                           , application: Application) : AndroidViewModel(application) {
    private val result = MutableLiveData<Listing<GroupMessage>>()
    /**
     * switchMap re-points all three streams whenever requestMessages posts a new Listing and drops
     * the previous Listing's sources.
     */
    val messages: LiveData<List<GroupMessage>> = Transformations.switchMap(result) { it.pagedList }
    val refresh: LiveData<Status> = Transformations.switchMap(result) { it.refreshState }
    val networkState: LiveData<NetworkState> = Transformations.switchMap(result) { it.networkState }

    /**
     * postValue delivers on the main thread later, so a refresh() or loadMore() called before then
     * finds result.value null and does nothing.
     */
    fun requestMessages(type: Int) = result.postValue(mineRepository.messageList(type))

    fun refresh() {
        result.value?.refresh?.invoke()
    }

    fun loadMore() {
        result.value?.loadMore?.invoke()
    }
}
