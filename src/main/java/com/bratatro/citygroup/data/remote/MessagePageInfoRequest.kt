/*
 * Loads the messages-page summary for one user and sorts the returned entries by message type into
 * a MessagePageResult, which is published through LiveData next to a load-state LiveData. Each
 * call posts LOADING, runs the request on the IO scheduler with results observed on the main
 * thread, and returns a new Detailing whose retry lambda repeats the call with the same userId.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.MineService
import com.bratatro.citygroup.data.model.MessagePageInfo
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MessagePageInfoRequest {
    private val updateData = MutableLiveData<MessagePageResult>()
    private val networkState = MutableLiveData<NetworkState>()
    @SuppressLint("CheckResult")
    fun messagePageInfo(userId : Int) : Detailing<MessagePageResult>{
        networkState.postValue(NetworkState.LOADING)
        RetrofitManager.getRetrofit().create(MineService::class.java)
                .messagePageInfo(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            networkState.postValue(NetworkState.LOADED)
                            // A fresh result is built for each response, so a type absent from
                            // this response leaves its field null instead of keeping an older
                            // value.
                            val result = MessagePageResult()
                            // Types other than 1 or 2 are ignored, and when two entries share a
                            // type the later one wins. A null list posts an empty result.
                            it?.forEach {
                                when(it.type){
                                    //消息类型（1:团购消息，2:订单消息）
                                    1->result.groupMessage = it
                                    2->result.orderMessage = it
                                }
                            }
                            updateData.postValue(result)
                        },
                        {
                            networkState.postValue(NetworkState.error(it))
                        }
                )
        return Detailing(updateData,networkState){ -> messagePageInfo(userId)}
    }
}
