/*
 * Fetches group-buying or order messages from MineService in pages of ten, and publishes each
 * page, the load state and the refresh or load-more status through three MutableLiveData held in
 * one Listing. The Listing is built once in init with refresh, load-more and retry lambdas. Each
 * lambda replays requestMessageList with the userId and type stored by the latest call, falling
 * back to 0 until a first call is made. pageNo is the cursor they share: refresh resets it to 1,
 * and only a successful non-empty page moves it forward.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.MineService
import com.bratatro.citygroup.data.model.GroupMessage
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MessageListRequest {
    private var userId : Int? = null
    private var type: Int = 0  //消息类型（1：团购消息，2：订单消息）
    /**
     * The 1-based page to request next. It is read when the request is sent and again inside the
     * callbacks to choose between refresh and load-more statuses.
     */
    private var pageNo = 1
    private val messageList = MutableLiveData<List<GroupMessage>>()
    private val networkState = MutableLiveData<NetworkState>()
    private val refreshState = MutableLiveData<Status>()
    var listing : Listing<GroupMessage>
    init {
        val refreshTrigger = { ->
            pageNo = 1
            requestMessageList(userId?:0,type)
        }
        val loadMoreTrigger = { ->
            requestMessageList(userId?:0,type)
        }
        // A failure never advances pageNo, so this fetches the failed page again.
        val retryTrigger = {->
            requestMessageList(userId?:0,type)
        }
        listing = Listing(messageList,networkState,refreshState,refreshTrigger,retryTrigger,loadMoreTrigger)
    }

    @SuppressLint("CheckResult")
    fun requestMessageList(userId : Int,type : Int) : Listing<GroupMessage>{
        this.userId = userId
        this.type = type
        networkState.postValue(NetworkState.LOADING)
        // Page 1 reports REFRESH and any later page reports LOAD_MORE.
        refreshState.postValue(if (pageNo == 1) Status.REFRESH else Status.LOAD_MORE)
        RetrofitManager.getRetrofit().create(MineService::class.java)
                .messageList(userId,type,pageNo,10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( {
                    if (pageNo == 1){
                        refreshState.postValue(Status.REFRESH_SUCCESS)
                    }else{
                        // An empty later page marks the end of the list, while a null body falls
                        // through to LOAD_MORE_SUCCESS.
                        refreshState.postValue(if (it != null && it.isEmpty()) Status.LOAD_MORE_END else Status.LOAD_MORE_SUCCESS)
                    }
                    networkState.postValue(NetworkState.LOADED)
                    // Example: page 1 returns 10 items, so pageNo becomes 2; page 2 then returns
                    // an empty list, so pageNo stays 2 and the next load-more asks for page 2
                    // again.
                    if (it != null && it.isEmpty().not()){
                        pageNo += 1
                    }
                    // Each post carries only the page just received, not the earlier pages.
                    messageList.postValue(it)
                },
                        {
                            if (pageNo == 1){
                                refreshState.postValue(Status.REFRESH_FAILED)
                            }else{
                                refreshState.postValue(Status.LOAD_MORE_FAILED)
                            }
                            networkState.postValue(NetworkState.error(it))
                        }
                )
        return listing
    }
}
