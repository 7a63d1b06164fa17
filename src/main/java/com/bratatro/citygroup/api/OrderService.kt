package com.bratatro.citygroup.api

import com.bratatro.citygroup.data.model.MineOrder
import com.bratatro.citygroup.data.model.Order
import com.bratatro.citygroup.data.model.OrderQrCodeInfo
import com.bratatro.citygroup.data.model.PayInfo
import com.bratatro.citygroup.data.model.RealGroup
import com.bratatro.citygroup.data.model.RecommendRedpaper
import com.bratatro.citygroup.data.model.RedPacket
import com.bratatro.citygroup.data.model.RedShareInfo
import com.bratatro.citygroup.data.model.RefundDetail
import com.bratatro.citygroup.data.remote.CreateOrderRequest
import com.bratatro.citygroup.request.Result

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Path placeholders are filled by name, not by argument position. getPayInfo and getPayStatus
 * take payType first while their paths put orderNo first, and the URL is still correct. The same
 * template order/{userId}/{orderNo} serves GET detail, PUT status update and DELETE, with DELETE
 * naming its placeholder orderId. Likewise order/{userId} is both createOrder (POST) and
 * getMinePageOrder (GET), so the HTTP method alone selects the action. getOrderQrCode sends
 * orderNo as a query, while getQrCodeResult puts it in the path. getOrderList always sends pageNo
 * because it is non-null. Each order-number value is encoded, so a slash in it would not split the
 * path.
 */
interface OrderService {
    /**
     * 获取订单详情
     */
    @GET("order/{userId}/{orderNo}")
    fun getOrderDetail(@Path("userId") userId: Int, @Path("orderNo") orderNo: String): Observable<Order>

    /**
     * 获取退款详情
     */
    @GET("order/{userId}/{orderNo}/refund")
    fun getRefundDetail(@Path("userId") userId: Int, @Path("orderNo") orderNo: String): Observable<RefundDetail>
    /**
     * 获取订单列表
     */
    @GET("order/order-list/{userId}/{orderStatus}")
    fun getOrderList(@Path("userId") userId: Int, @Path("orderStatus") orderStatus: Int,
                     @Query("pageNo") pageNo: Int): Observable<List<Order>>
    /**
     * 更新订单状态
     */
    @PUT("order/{userId}/{orderNo}")
    fun updateOrderStatus(@Path("userId") userId: Int, @Path("orderNo") orderNo: String,
                          @Body params: Map<String, String>): Observable<Result>
    /**
     * 删除订单
     */
    @DELETE("order/{userId}/{orderId}")
    fun deleteOrder(@Path("userId") userId: Int, @Path("orderId") orderId: String): Observable<Result>
    /**
     * 创建订单
     */
    @POST("order/{userId}")
    fun createOrder(@Path("userId") userId: Int,
                    @Body params: CreateOrderRequest.RequestParams): Observable<Order>
    /**
     * 支付信息
     */
    @GET("pay/payInfo/{orderNo}/{payType}")
    fun getPayInfo(@Path("payType") payType: Int, @Path("orderNo") orderNo: String): Observable<PayInfo>
    /**
     * 查询订单支付结果（订单列表、订单详情页面）
     */
    @GET("pay/status/{orderNo}/{payType}")
    fun getPayStatus(@Path("payType") payType: Int, @Path("orderNo") orderNo: String): Observable<Result>
    /**
     * 获取订单剩余支付时间
     */
    @GET("order/{userId}/{orderNo}/simple")
    fun getPayRemainTime(@Path("userId") userId: Int, @Path("orderNo") orderNo: String): Observable<Order>
    /**
     * 获取核销二维码
     */
    @GET("qrcode/user/{userId}")
    fun getOrderQrCode(@Path("userId") userId: Int, @Query("orderNo") orderNo: String): Observable<OrderQrCodeInfo>
    /**
     * 查询核销结果
     */
    @GET("qrcode/user/{userId}/{orderNo}")
    fun getQrCodeResult(@Path("userId") userId: Int, @Path("orderNo") orderNo: String): Observable<Int>

    /**
     * 根据订单号分享红包给好友支付出去
     */
    @GET("group-red/getRedShareInfo")
    fun getOrderRedPacket(@Query("userId") userId : Int,
                          @Query("orderNo") orderNo: String) : Observable<RedShareInfo>

    /**
     * 订单页 推荐红包
     */
    @GET("order/{userId}/redpaper/recommend")
    fun getRecommendRedPaper(@Path("userId") userId: Int,
                             @Query("goodsId") goodsId: Int,
                             @Query("merchantId") merchantId: Int,
                             @Query("amountNoRedPaper") amountNoRedPaper: Double)
            : Observable<RecommendRedpaper>

    /**
     * 订单页面获取可用红包
     */
    @GET("order/{userId}/redpaper")
    fun getAvailableRedPaper(@Path("userId") userId: Int,
                             @Query("goodsId") goodsId: Int,
                             @Query("merchantId") merchantId: Int,
                             @Query("amountNoRedPaper") amountNoRedPaper: Double)
            : Observable<List<RedPacket>>

    /**
     * 单个订单支付成功 准备跳转拼团页面
     */
    @GET("order/getRealGroupId/{orderNo}")
    fun getRealGroup(@Path("orderNo") orderNo: String) : Observable<RealGroup>

    /**
     * 我的页面 支付 已核销订单列表
     */
    @GET("order/{userId}")
    fun getMinePageOrder(@Path("userId") userId: Int): Observable<MineOrder>

}
