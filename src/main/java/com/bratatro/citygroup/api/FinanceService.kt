/*
 * Retrofit endpoints for a user's funds: paged account records, withdrawal submission and balance.
 * The two GET calls identify the user with a userId query value.
 */
package com.bratatro.citygroup.api

import com.bratatro.citygroup.data.model.BalanceInfo
import com.bratatro.citygroup.data.model.WithdrawRecord
import com.bratatro.citygroup.request.Result

import io.reactivex.Observable

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * cashMoney sends a free-form HashMap body, so each caller sets the key names it needs.
 */
interface FinanceService {

    /**
     * 流水账户余额
     */
    @GET("finance/account/record")
    fun cashRecordList(@Query("userId") userId: Int, @Query("pageNo") pageNo: Int, @Query("pageSize") pageSize: Int): Observable<List<WithdrawRecord>>

    /**
     * 提现
     */
    @POST("finance/withdraw/add")
    fun cashMoney(@Body request : HashMap<String, Any>): Observable<Result>

    /**
     * 余额
     */
    @GET("finance/balance")
    fun getBalanceInfo(@Query("userId") userId: Int) : Observable<BalanceInfo>


}
