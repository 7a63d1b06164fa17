/*
 * Gives screens one shared entry point for order, payment and red-packet calls. Each method builds
 * a fresh request object and returns its Detailing or Listing result unchanged, adding at most a
 * user id. Most methods read that id from the cached user_info record through getUserId.
 * createOrder and getRemainTime take the id from the caller, and the pay-status, pay-info and
 * group calls send none. updateOrderStatus is the only method that reshapes its arguments before
 * passing them on.
 */
package com.bratatro.citygroup.repository

import com.bratatro.citygroup.data.model.MineOrder
import com.bratatro.citygroup.data.model.Order
import com.bratatro.citygroup.data.model.OrderQrCodeInfo
import com.bratatro.citygroup.data.model.PayInfo
import com.bratatro.citygroup.data.model.RealGroup
import com.bratatro.citygroup.data.model.RecommendRedpaper
import com.bratatro.citygroup.data.model.RedPacket
import com.bratatro.citygroup.data.model.RedShareInfo
import com.bratatro.citygroup.data.model.RefundDetail
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.data.remote.CheckOrderRedPacketRequest
import com.bratatro.citygroup.data.remote.CreateOrderRequest
import com.bratatro.citygroup.data.remote.GetAvailableRedPacketRequest
import com.bratatro.citygroup.data.remote.GetRecommendRedPacketRequest
import com.bratatro.citygroup.data.remote.GetRefundDetailRequest
import com.bratatro.citygroup.data.remote.MinePageOrderInfoRequest
import com.bratatro.citygroup.data.remote.OrderDetailRequest
import com.bratatro.citygroup.data.remote.OrderListRequest
import com.bratatro.citygroup.data.remote.OrderQrCodeRequest
import com.bratatro.citygroup.data.remote.OrderQrCodeResultRequest
import com.bratatro.citygroup.data.remote.PayInfoRequest
import com.bratatro.citygroup.data.remote.PayRemainTimeRequest
import com.bratatro.citygroup.data.remote.PayStatusRequest
import com.bratatro.citygroup.data.remote.RealGroupRequest
import com.bratatro.citygroup.data.remote.UpdateOrderStatus
import com.bratatro.citygroup.request.Result
import com.github.carecluse.superutil.CacheDoubleUtils

class OrderInfoRepository private constructor() {

    companion object {

        @Volatile
        private var instance: OrderInfoRepository? = null

        /**
         * Reads the user from the two-level cache under the user_info key; when that lookup yields
         * null, it returns 0 and requests go out with id 0.
         */
        fun getUserId(): Int {
            return CacheDoubleUtils.getInstance()
                .getParcelable("user_info", User.CREATOR)?.userId ?: 0
        }

        /**
         * The outer check avoids locking once the instance exists; the inner check, inside
         * synchronized, stops two threads that both saw null from each building a repository.
         */
        fun getInstance(): OrderInfoRepository {
            return instance ?: synchronized(this) {
                instance
                    ?: OrderInfoRepository().also { instance = it }
            }
        }
    }

    fun requestMinePageOrderInfo(): Detailing<MineOrder> {
        return MinePageOrderInfoRequest().requestOrderInfo(getUserId())
    }

    /**
     * Only non-null arguments become map entries, so with all three null the map is empty.
     * Example: oldStatus 1, updateStatus 3 and cancelReason null give {beforeStatus=1,
     * afterStatus=3}, with the numbers sent as strings.
     */
    fun updateOrderStatus(orderNo : String ,oldStatus : Int?, updateStatus : Int?, cancelReason : String?) : Detailing<Result> {
        val map = HashMap<String, String>()
        if (oldStatus != null) map.put("beforeStatus", oldStatus.toString())
        if (updateStatus != null) map.put("afterStatus", updateStatus.toString())
        if (cancelReason != null) map.put("cancelReason", cancelReason)
        return UpdateOrderStatus().updateOrderStatus(getUserId(), orderNo, map)
    }

    fun deleteOrder(orderNo: String): Detailing<Result> {
        return UpdateOrderStatus().deleteOrder(getUserId(), orderNo)
    }

    /**
     * orderStatus is passed through as given; this is the only call here that returns a Listing
     * rather than a Detailing.
     */
    fun requestOrderList(orderStatus: Int): Listing<Order> {
        return OrderListRequest().requestOrderList(getUserId(), orderStatus)
    }

    fun getOrderDetail(orderNo: String): Detailing<Order> {
        return OrderDetailRequest().requestOrderDetail(getUserId(), orderNo)
    }

    fun checkOrderRedPacket(orderNo: String): Detailing<RedShareInfo> {
        return CheckOrderRedPacketRequest().requestOrderRedInfo(getUserId(), orderNo)
    }

    fun getOrderQrCodeInfo(orderNo: String): Detailing<OrderQrCodeInfo> {
        return OrderQrCodeRequest().requestOrderQrCodeInfo(getUserId(), orderNo)
    }

    fun getOrderQrCodeResult(orderNo: String): Detailing<Int> {
        return OrderQrCodeResultRequest().requestOrderQrCodeResultInfo(getUserId(), orderNo)
    }

    fun getRefundDetail(orderNo: String): Detailing<RefundDetail> {
        return GetRefundDetailRequest().requestRefundDetail(getUserId(), orderNo)
    }

    /**
     * Takes the same arguments as getAvailableRedpacket, but yields a single RecommendRedpaper
     * instead of a list of RedPacket.
     */
    fun getRecommendRedPaper(
        goodsId: Int,
        merchantId: Int,
        amountNoRedPaper: Double
    ): Detailing<RecommendRedpaper> {
        return GetRecommendRedPacketRequest().requestRedPacket(
            getUserId(), goodsId, merchantId, amountNoRedPaper
        )
    }

    fun getAvailableRedpacket(
        goodsId: Int,
        merchantId: Int,
        amountNoRedPaper: Double
    ): Detailing<List<RedPacket>> {
        return GetAvailableRedPacketRequest().requestRedPacket(
            getUserId(), goodsId, merchantId, amountNoRedPaper
        )
    }

    /**
     * The user id comes from the caller instead of getUserId, so the cached user is not consulted
     * here.
     */
    fun createOrder(
        userId: Int,
        params: CreateOrderRequest.RequestParams
    ): Detailing<Order> {
        return CreateOrderRequest().requestCreate(userId, params)
    }

    /**
     * Like createOrder, this uses the caller's userId instead of the cached one.
     */
    fun getRemainTime(
        userId: Int,
        orderNo: String
    ): Detailing<Order> {
        return PayRemainTimeRequest().requestRemaining(userId, orderNo)
    }

    /**
     * Keyed only by payType and orderNo; no user id is sent.
     */
    fun getPayStatus(
        payType: Int,
        orderNo: String
    ): Detailing<Result> {
        return PayStatusRequest().requestStatus(payType, orderNo)
    }

    fun getPayInfo(
        payType: Int,
        orderNo: String
    ): Detailing<PayInfo> {
        return PayInfoRequest().requestPayInfo(payType, orderNo)
    }

    /**
     * Sends only the order number.
     */
    fun getRealGroup(orderNo : String): Detailing<RealGroup> {
        return RealGroupRequest().requestGroup(orderNo)
    }
}
