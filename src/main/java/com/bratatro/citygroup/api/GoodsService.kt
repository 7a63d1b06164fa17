/*
 * Retrofit endpoints for browsing goods and merchants: goods and merchant lists, categories,
 * merchant and goods detail, recommendations, group-buy lists and detail, search keywords and
 * search. Every call is a GET with only query values. Most parameters are nullable, and Retrofit
 * leaves a null query value out of the URL, so callers can skip a filter by passing null.
 */
package com.bratatro.citygroup.api

import com.bratatro.citygroup.data.model.Category
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.data.model.GroupInfo
import com.bratatro.citygroup.data.model.Merchant
import com.bratatro.citygroup.data.model.SearchResult
import com.bratatro.citygroup.data.model.ShopGoods

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * A worked call: getMerchantList("A", null, 1.0, 2.0, 1, 10) sends userCity, longitude, latitude,
 * pageNo and pageSize, but no labelId. Non-null parameters are always sent. getShopInfo and
 * getGroupInfo need an id. getGoodsDetail needs goodsId but may drop userId. search always sends
 * type. Each paged call pairs pageNo with pageSize.
 */
interface GoodsService {
    /**
     * 获取商户商品列表
     */
    @GET("goods/list")
    fun getMerchantGoodsList(@Query("merchantId") merchantId: Int?, @Query("status") status: Int?,
                             @Query("orderType") orderType: Int?, @Query("pageNo") pageNo: Int?,
                             @Query("pageSize") pageSize: Int?): Observable<List<Goods>>

    /**
     * 首页商户列表， 列表页商户列表
     */
    @GET("goods/getMerchantList")
    fun getMerchantList(@Query("userCity") userCity: String?, @Query("labelId") labelId: Int?,
                        @Query("longitude") longitude: Double?, @Query("latitude") latitude: Double?,
                        @Query("pageNo") pageNo: Int?, @Query("pageSize") pageSize: Int?): Observable<List<ShopGoods>>

    /**
     * 商品分类列表
     */
    @GET("menu/getMerchantCategoryList")
    fun getCategoryList(@Query("userCity") userCity: String?): Observable<List<Category>>


    /**
     * 商户详情
     */
    @GET("merchant/info")
    fun getShopInfo(@Query("merchantId") merchantId: Int): Observable<Merchant>

    /**
     * 商品详情
     */
    @GET("goods/detail")
    fun getGoodsDetail(@Query("goodsId") goodsId: Int, @Query("userId") userId: Int?): Observable<Goods>

    /**
     * 商品推荐
     */
    @GET("goods/recommend")
    fun getRecommend(@Query("longitude") longitude: Double?, @Query("latitude") latitude: Double?,
                     @Query("name") name: String?, @Query("userCity") userCity: String?,
                     @Query("pageNo") pageNo: Int?, @Query("pageSize") pageSize: Int?): Observable<List<Goods>>
    /**
     * 拼团列表
     */
    @GET("goods/groupList")
    fun getGroupList(@Query("merchantId") merchantId: Int?, @Query("goodsId") goodsId: Int?,
                     @Query("groupId") groupId: Int?, @Query("groupStatus") groupStatus: Int?,
                     @Query("userId") userId: Int?): Observable<List<GroupInfo>>
    /**
     * 拼团详情
     */
    @GET("goods/groupInfo")
    fun getGroupInfo(@Query("groupId") groupId: Int): Observable<GroupInfo>

    /**
     * 获取搜索关键字列表
     */
    @GET("goods/keyWords")
    fun getKeyWords(): Observable<List<String>>

    /**
     * 搜索
     */
    @GET("goods/search/home")
    fun search(@Query("longitude") longitude: Double?, @Query("latitude") latitude: Double?,
               @Query("name") name: String?, @Query("userCity") userCity: String?,
               @Query("type") type: Int, @Query("pageNo") pageNo: Int?,
               @Query("pageSize") pageSize: Int?): Observable<SearchResult>
}
