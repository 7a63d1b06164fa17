/*
 * Retrofit endpoints for account and profile features: login and registration, passwords and SMS,
 * the mine page, collections, red packets, phone binding, banner, share images, invites, nickname,
 * avatar and messages. Most writes post a loose map body and reads pass query values. The image
 * and string calls can reach arbitrary URLs or paths.
 */
package com.bratatro.citygroup.api

import com.bratatro.citygroup.data.model.Banner
import com.bratatro.citygroup.data.model.CollectionListResult
import com.bratatro.citygroup.data.model.GroupMessage
import com.bratatro.citygroup.data.model.InsertUserRedPaper
import com.bratatro.citygroup.data.model.InviteRecord
import com.bratatro.citygroup.data.model.MessagePageInfo
import com.bratatro.citygroup.data.model.MinePageUserInfo
import com.bratatro.citygroup.data.model.RedPacket
import com.bratatro.citygroup.data.model.RedPaperResult
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.request.Result

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

@JvmSuppressWildcards
interface MineService {
    /**
     * 注册/登录
     */
    @POST("user/registerOrLogin")
    fun registerByCode(@Body params: Map<String, String>): Observable<User>

    /**
     * 账号登录
     */
    @POST("user/loginByPassword")
    fun loginByPassword(@Body params: Map<String, String>): Observable<User>

    @POST("user/weChatLogin")
    fun wxLogin(@Body params: Map<String, String>): Observable<User>

    /**
     * changePwd and setPwd both take Map<String, Any> bodies, so values need not be strings; they
     * differ only in endpoint path.
     */
    @POST("user/changePassword")
    fun changePwd(@Body map: Map<String, Any>): Observable<Result>

    @POST("user/saveLoginPassword")
    fun setPwd(@Body map: Map<String, Any>): Observable<Result>

    /**
     * Unlike the other writes, the token goes in the URL query of a POST that has no body
     * parameter.
     */
    @POST("user/exitLogin")
    fun exitLogin(@Query("token") token: String): Observable<Result>

    @POST("common/sendSms")
    fun sendSms(@Body map: Map<String, String>): Observable<Result>
    /**
     * 我的页面列表
     */
    @GET("user/mine")
    fun userInfo(@Query("userId") userId: Int) : Observable<MinePageUserInfo>

    /**
     * 获取用户商品收藏列表
     */
    @GET("user/collectionFolder")
    fun getUserCollectionList(@Query("userId")userId : Int,
                              @Query("longitude")longitude : Double?,
                              @Query("latitude")latitude : Double?,
                              @Query("pageId")pageId: Int?,
                              @Query("pageSize")pageSize: Int):Observable<CollectionListResult>


    /**
     * 添加收藏
     */
    @POST("user/addCollection")
    fun addCollection(@Body map : Map<String,Any> ):Observable<Result>

    /**
     * 我的红包
     */
    @GET("user/mineRedPaper")
    fun mineRedPaper(@Query("userId")userId : Int,
                     @Query("pageNo")pageNo : Int,
                     @Query("pageSize")pageSize: Int,
                     @Query("type")type : Int):Observable<RedPaperResult>

    /**
     * 订单选择最优惠的可用红包
     */
    @GET("redPaper/getAvailableRedPaper")
    fun getAvailableRedPaper(@Query("userId")userId: Int,
                             @Query("longitude")longitude: Double,
                             @Query("latitude")latitude: Double,
                             @Query("type")type: Int):
            Observable<List<RedPacket>>

    /**
     * 添加用户红包
     */
    @POST("redPaper/insertUserRedPaper")
    fun insertUserRedPaper(@Body red: InsertUserRedPaper):Observable<String>

    /**
     * 绑定手机号接口
     */
    @POST("user/bindingPhone")
    fun bindPhone(@Body map: Map<String, Any>) : Observable<User>

    /**
     * banner
     */
    @GET("common/banner")
    fun banner() : Observable<Banner>

    /**
     * Returns the raw ResponseBody rather than a parsed model, so the caller reads the unparsed
     * bytes and must close the body.
     */
    @GET("goods/shareImg")
    fun shareWeiXinImage(@Query("userId") userId: Int,
                @Query("goodsId") goodsId: Int) : Observable<ResponseBody>

    @GET
    fun image(@Url url: String) : Observable<ResponseBody>

    /**
     * The whole path comes from url. With default encoding a slash in it is sent as %2F, so "a/b"
     * stays one segment. Each map entry becomes one query value.
     */
    @GET("{url}")
    fun stringRequest(@Path("url") url: String, @QueryMap params: Map<String, String>) : Observable<String>

    /**
     * Follows the same path rule as stringRequest, but sends the string map as the POST body
     * instead of as query values.
     */
    @POST("{url}")
    fun stringRequestPost(@Path("url") url: String, @Body params: Map<String, String>) : Observable<String>

    /**
     * 邀请记录
     */
    @POST("user/inviteRecord")
    fun inviteRecord(@Body map: Map<String, Any>): Observable<InviteRecord>


    @POST("user/modifyNickName")
    fun changeNickname(@Body map: Map<String, Any>): Observable<Result>

    @POST("user/modifyAvatar")
    fun changeAvatar(@Body map: Map<String, Any>): Observable<Result>

    /**
     * messagePageInfo needs only userId. messageList below adds type, pageNo and pageSize, all
     * non-null Ints, so each is always in the query.
     */
    @GET("message/home")
    fun messagePageInfo(@Query("userId")userId: Int) : Observable<List<MessagePageInfo>>

    /**
     * All four values are required.
     */
    @GET("message/list")
    fun messageList(@Query("userId")userId: Int,
                    @Query("type")type: Int,
                    @Query("pageNo")pageNo: Int,
                    @Query("pageSize")pageSize: Int) : Observable<List<GroupMessage>>

}
