/*
 * Loads a list of groups filtered by merchant, goods, group, status and user, and publishes the
 * list, a NetworkState and a paging Status through LiveData held in one Listing. Each
 * requestGroupList call stores its filters so the three Listing lambdas can reissue the request
 * with them. pageNo decides whether the Status posted is a refresh or a load-more kind, and a
 * successful non-empty page advances it.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.GoodsService
import com.bratatro.citygroup.data.model.GroupInfo
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GroupListRequest {
    private val groupList = MutableLiveData<List<GroupInfo>>()
    private val networkState = MutableLiveData<NetworkState>()
    private val refreshState = MutableLiveData<Status>()
    /**
     * Page 1 means refresh states are posted; any higher value means load-more states.
     */
    private var pageNo = 1
    private var merchantId: Int? = null
    private var goodsId: Int? = null
    private var groupId: Int? = null
    private var groupStatus: Int? = null
    private var userId: Int? = null
    var listing: Listing<GroupInfo>


    init {
        listing = Listing(groupList, networkState, refreshState, {
            // Resetting to 1 makes the repeat report REFRESH states.
            pageNo = 1
            requestGroupList(merchantId, goodsId, groupId, groupStatus, userId)
        }, {
            // Steps back one page but never below 1: after a page-1 success pageNo is 2, and this
            // turns it back to 1.
            if (pageNo > 1) {
                pageNo--
            }
            requestGroupList(merchantId, goodsId, groupId, groupStatus, userId)
        }, {
            // Repeats with pageNo left as it is.
            requestGroupList(merchantId, goodsId, groupId, groupStatus, userId)
        })
    }


    @SuppressLint("CheckResult")
    fun requestGroupList(merchantId: Int?, goodsId: Int?, groupId: Int?, groupStatus: Int?, userId: Int?): Listing<GroupInfo> {
        this.merchantId = merchantId
        this.goodsId = goodsId
        this.groupId = groupId
        this.groupStatus = groupStatus
        this.userId = userId
        networkState.postValue(NetworkState.LOADING)
        refreshState.postValue(if (pageNo == 1) Status.REFRESH else Status.LOAD_MORE)
        RetrofitManager.retrofit.create(GoodsService::class.java)
                .getGroupList(merchantId, goodsId, groupId, groupStatus, userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ groups ->
                    when (pageNo) {
                        1 -> {
                            refreshState.postValue(Status.REFRESH_SUCCESS)
                        }
                        else -> {
                            // An empty page at pageNo 2 posts LOAD_MORE_END, and pageNo stays 2
                            // because only non-empty pages advance it.
                            refreshState.postValue(if (groups != null && groups.isEmpty()) Status.LOAD_MORE_END else Status.LOAD_MORE_SUCCESS)
                        }
                    }
                    networkState.postValue(NetworkState.LOADED)
                    // For example, 5 groups at pageNo 1 post REFRESH_SUCCESS and then move pageNo
                    // to 2.
                    if (groups != null && groups.isNotEmpty()) pageNo++
                    groupList.postValue(groups)
                }, { error ->
                    when (pageNo) {
                        1 -> {
                            refreshState.postValue(Status.REFRESH_FAILED)
                        }
                        else -> {
                            refreshState.postValue(Status.LOAD_MORE_FAILED)
                        }
                    }
                    networkState.postValue(NetworkState.error(error))
                })
        return listing
    }
}
