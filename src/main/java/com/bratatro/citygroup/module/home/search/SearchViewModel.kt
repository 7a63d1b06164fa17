/*
 * Exposes search keywords loaded through GoodsRepository and passes keyword saves and history
 * clears on to it. Each requestKeywords call posts a new Detailing, and two switchMap views follow
 * that latest result's network state and data.
 */
package com.bratatro.citygroup.module.home.search

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.bratatro.citygroup.data.model.SearchKeyword
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.GoodsRepository
import com.bratatro.citygroup.repository.NetworkState

/**
 * Description: 搜索
 */
class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val goodsRepository = GoodsRepository.getInstance()

    private val keywordsResult = MutableLiveData<Detailing<List<String>>>()

    /**
     * switchMap drops the previous Detailing's inner LiveData whenever a new one is posted, so
     * observers only see the latest request.
     */
    val keywordsStatus: LiveData<NetworkState> = Transformations.switchMap(keywordsResult) { it.networkState }
    val keywords: LiveData<List<String>> = Transformations.switchMap(keywordsResult) { it.data }

    fun requestKeywords() {
        keywordsResult.postValue(goodsRepository.getKeyWords())
    }

    fun saveKeyword(keyword:String) {
        // Blank input, such as "   ", returns here and never reaches the repository.
        if (keyword.isBlank()) return
        goodsRepository.saveKeyword(SearchKeyword(keyword))
    }

    fun clearHistory() {
        goodsRepository.clearHistory()
    }

}
