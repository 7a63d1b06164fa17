/*
 * Loads a user's withdrawal records ten per page and publishes each page, the network state and a
 * refresh or load-more Status through LiveData. requestList stores the user and picks REFRESH or
 * LOAD_MORE from pageNo. It advances pageNo only after a non-empty page arrives. The shared
 * listing's callbacks call requestList again, so pageNo is the state that ties successive calls
 * together.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.FinanceService
import com.bratatro.citygroup.data.model.WithdrawRecord
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CashRecordListRequest {
    private var userId: Int? = null
    /**
     * Holds the next page to request, starting at 1. A failure, an empty page or a null page
     * leaves it unchanged, so the next call asks for that same page again.
     */
    private var pageNo = 1
    private val recordList = MutableLiveData<List<WithdrawRecord>>()
    private val networkState = MutableLiveData<NetworkState>()
    private val refreshState = MutableLiveData<Status>()


    var listing = Listing(
            recordList,
            networkState,
            refreshState, {
        // This callback resets to page 1 first, while the other two ask for the current pageNo.
        // Before any requestList call the stored userId is null, so 0 is used.
        pageNo = 1
        requestList(userId ?: 0)
    }, {
        requestList(userId ?: 0)

    }, {
        requestList(userId ?: 0)
    })


    @SuppressLint("CheckResult")
    fun requestList(
            userId: Int
    ): Listing<WithdrawRecord> {
        this@CashRecordListRequest.userId = userId
        networkState.postValue(NetworkState.LOADING)
        refreshState.postValue(if (pageNo == 1) Status.REFRESH else Status.LOAD_MORE)
        RetrofitManager.retrofit.create(FinanceService::class.java)
                .cashRecordList(userId, pageNo, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({


                    if (pageNo == 1) {
                        refreshState.postValue(Status.REFRESH_SUCCESS)
                    } else {
                        // For example, after page 1 returns ten records pageNo is 2. An empty page
                        // 2 then gives LOAD_MORE_END, while a null one gives LOAD_MORE_SUCCESS.
                        refreshState.postValue(if (it != null && it.isEmpty()) Status.LOAD_MORE_END else Status.LOAD_MORE_SUCCESS)

                    }


                    networkState.postValue(NetworkState.LOADED)
                    if (it?.isNotEmpty() == true) {
                        pageNo++
                    }
                    recordList.postValue(it)
                }, {
                    if (pageNo == 1) {
                        refreshState.postValue(Status.REFRESH_FAILED)
                    } else {
                        refreshState.postValue(Status.LOAD_MORE_FAILED)
                    }

                    networkState.postValue(NetworkState.error(it))
                })

        return listing
    }


}
