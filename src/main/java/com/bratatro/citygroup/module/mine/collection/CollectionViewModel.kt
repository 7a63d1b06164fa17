/*
 * Backs the collection screen by turning repository calls into LiveData that the fragment can
 * observe. Each listing request posts a new Listing into result, and switchMap re-points
 * collections, refresh and networkState at that listing's own streams, so observers never need to
 * resubscribe. Delete requests work the same way through collectResult, which feeds collectStatus
 * and collect.
 */
package com.bratatro.citygroup.module.mine.collection

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.request.Result

class CollectionViewModel(val mineRepository: MineRepository,application: Application) : AndroidViewModel(application) {
    private val result = MutableLiveData<Listing<Goods>>()
    val collections = Transformations.switchMap(result) { it.pagedList }
    val refresh: LiveData<Status> = Transformations.switchMap(result) { it.refreshState }
    val networkState = Transformations.switchMap(result) { it.networkState }

    private val collectResult = MutableLiveData<Detailing<Result>>()
    val collectStatus = Transformations.switchMap(collectResult) { it.networkState }
    val collect = Transformations.switchMap(collectResult) { it.data }

    /**
     * postValue applies asynchronously, so a refresh or loadMore called straight after may still
     * read the previous listing, or null, and then does nothing.
     */
    fun requestCollections(longitude: Double?, latitude: Double?) =
        result.postValue(mineRepository.collectionGroupList(longitude, latitude))

    fun refresh() {
        result.value?.refresh?.invoke()
    }

    fun loadMore() {
        result.value?.loadMore?.invoke()
    }

    /**
     * Each call replaces collectResult, so collect and collectStatus follow only the most recent
     * delete request.
     */
    fun requestDeleteCollect(goodsId: Int) {
        // 0 removes the goods from the collection
        collectResult.postValue(mineRepository.addCollection(goodsId,0))
    }
}
