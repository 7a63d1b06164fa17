/*
 * Sends an invite record for a user and merchant through MineService and reports the returned
 * InviteRecord and the load state through two LiveData fields. Unlike the sibling request classes,
 * it keeps no stored arguments. Each call builds a fresh Detailing around the same two LiveData,
 * and that Detailing's lambda captures the call's arguments so it can repeat the call.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.MineService
import com.bratatro.citygroup.data.model.InviteRecord
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class InviteRecordRequest {
    private val updateData = MutableLiveData<InviteRecord>()
    private val networkState = MutableLiveData<NetworkState>()


    @SuppressLint("CheckResult")
    fun requestInvite(userId: Int, merchantId: Int, openId: String?, phone: String): Detailing<InviteRecord> {
        networkState.postValue(NetworkState.LOADING)
        val service = RetrofitManager.retrofit.create(MineService::class.java)
        val map = HashMap<String, Any>()
        map["userId"] = userId
        map["merchantId"] = merchantId
        // openId is optional; when it is null, no openId key is put in the map.
        openId?.let { map["openId"] = it }
        map["phone"] = phone
        service.inviteRecord(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    networkState.postValue(NetworkState.LOADED)
                    updateData.postValue(it)
                }, {
                    networkState.postValue(NetworkState.error(it))
                })
        return Detailing(updateData, networkState, {
            requestInvite(userId, merchantId, openId, phone)
        })
    }
}
