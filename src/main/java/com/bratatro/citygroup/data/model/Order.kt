/*
 * Holds one order, built by fastjson through its no-arg constructor and passed between Android
 * components as a Parcelable. getOrderStatus folds the order status and its group's status into a
 * display code from 0 to 9. It caches that code in orderStatus, which is also parceled, so a
 * rebuilt copy keeps it. leftTime counts down to the order's or the group's expiry. Both companion
 * tables have ten rows, the same count as the codes getOrderStatus can return.
 */
package com.bratatro.citygroup.data.model

import android.os.Parcel
import android.os.Parcelable

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.annotation.JSONCreator
import com.bratatro.citygroup.utilitie.utils.SystemTimeUtil

class Order @JSONCreator constructor() : Parcelable {
    var orderNo: String? = null
    var status: Int = 0
    var buyCount: Int = 0 // 购买份数
    var paymentAmount: Double = 0.0 // 付款金额
    var merchantInfo: Merchant? = null // 商家信息
    var groupInfo: GroupInfo? = null
    var redPacketAmount: Double = 0.0 // 红包金额
    var totalAmount: Double = 0.0
    var payTime: Long = 0
    var useTime: Long = 0
    var createTime: Long = 0
    var phone: String? = null // 手机号码
    var expireTime: Long = 0 // 过期时间  时间戳
    var cancelStatus: Int = 0
    var groupId: Int? = null
    var merchantId: Int? = null
    var goodsId: Int? = null
    var userId: Int? = null
    var orderSource: Int? = null
    var goodsInfo: GoodsInfo? = null//商品信息
    var serviceCharge: Double? = null//手续费
    /**
     * -1 marks the display code as not yet computed; any value of 0 or more is returned as is.
     */
    private var orderStatus: Int = -1

    // 由订单状态和开团状态推算出的显示状态，算出后缓存
    fun getOrderStatus(): Int {
        // Computed only on the first call, so later changes to status or groupInfo do not alter
        // the returned code. Example: status 1 with group status 0 gives 6, status 4 with group
        // status 1 gives 9, and status 1 with no groupInfo falls to the else branch and gives 1.
        if (orderStatus < 0) {
            orderStatus = when (status) {
                1 -> when (groupInfo?.status) {//开团状态
                    0 -> 6
                    2 -> 7
                    3 -> 8
                    4 -> 3
                    else -> 1
                }
                2 -> 2
                3 -> 3
                4 -> when (groupInfo?.status) {
                    2 -> 7
                    3 -> 8
                    1 -> 9
                    else -> 4
                }
                5 -> 5
                else -> 0
            }
        }
        return orderStatus
    }

    val leftTime: Long
        get() {
            // expireTime wins when positive; otherwise the group's expiredTime is used, or 0 when
            // groupInfo is null, so with neither set the result is the negated current time.
            // Example: an expiry 60000 ms ahead yields 60000, and the value goes negative once
            // that moment passes.
            val endTime = if (this.expireTime > 0L) this.expireTime else (this.groupInfo?.expiredTime ?: 0L)
            return endTime - SystemTimeUtil.currentTimeMillis()
        }

    companion object CREATOR : Parcelable.Creator<Order> {
        override fun createFromParcel(parcel: Parcel): Order {
            return Order(parcel)
        }

        override fun newArray(size: Int): Array<Order?> {
            return arrayOfNulls(size)
        }

        /**
         * Each row holds a status label and two action texts; the last text is empty in row 6.
         */
        val ORDER_STATUS_DATA = arrayOf(
            arrayOf("待付款", "去付款", "取消订单"),
            arrayOf("待使用", "去使用", "取消订单"),
            arrayOf("交易成功", "再次购买", "删除订单"),
            arrayOf("订单已取消", "再次购买", "删除订单"),
            arrayOf("已退款", "再次购买", "删除订单"),
            arrayOf("退款中", "再次购买", "删除订单"),
            arrayOf("待分享", "邀请好友", "") ,
            arrayOf("已退款", "再次购买", "删除订单") ,
            arrayOf("已退款", "再次购买", "删除订单") ,
            arrayOf("已退款", "再次购买", "删除订单")
        )

        /**
         * Each row holds a status label and three action texts; the third entry is empty in rows
         * 0, 1 and 6. Rows 7 to 9 each have their own refund label, where ORDER_STATUS_DATA
         * repeats one.
         */
        val ORDER_DETAIL_STATUS_DATA = arrayOf(
            arrayOf("待付款", "去付款", "", "取消订单"),
            arrayOf("待使用", "去使用", "", "取消订单"),
            arrayOf("交易成功", "再次购买", "删除订单", "商品详情"),
            arrayOf("订单已取消", "再次购买", "删除订单", "商品详情"),
            arrayOf("已退款", "再次购买", "删除订单", "退款详情"),
            arrayOf("退款中", "再次购买", "删除订单", "退款详情"),
            arrayOf("待分享", "邀请好友拼单", "", "商品详情"),
            arrayOf("拼团失败，退款成功", "再次购买", "删除订单", "退款详情"),
            arrayOf("已过期，退款成功", "再次购买", "删除订单", "退款详情"),
            arrayOf("未使用，退款成功", "再次购买", "删除订单", "退款详情")
        )
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in
     * only one of the two shifts every later read.
     */
    constructor(parcel: Parcel) : this() {
        orderNo = parcel.readString()
        status = parcel.readInt()
        buyCount = parcel.readInt()
        paymentAmount = parcel.readDouble()
        merchantInfo = parcel.readParcelable(Merchant::class.java.classLoader)
        // GroupInfo and GoodsInfo are not Parcelable, so they travel as JSON text ("null" for null).
        groupInfo = JSON.parseObject(parcel.readString(), GroupInfo::class.java)
        redPacketAmount = parcel.readDouble()
        totalAmount = parcel.readDouble()
        payTime = parcel.readLong()
        useTime = parcel.readLong()
        createTime = parcel.readLong()
        phone = parcel.readString()
        expireTime = parcel.readLong()
        cancelStatus = parcel.readInt()
        // writeValue records nulls, so a missing id comes back as null, not 0.
        groupId = parcel.readValue(Int::class.java.classLoader) as? Int
        merchantId = parcel.readValue(Int::class.java.classLoader) as? Int
        goodsId = parcel.readValue(Int::class.java.classLoader) as? Int
        userId = parcel.readValue(Int::class.java.classLoader) as? Int
        orderSource = parcel.readValue(Int::class.java.classLoader) as? Int
        goodsInfo = JSON.parseObject(parcel.readString(), GoodsInfo::class.java)
        serviceCharge = parcel.readValue(Double::class.java.classLoader) as? Double
        orderStatus = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(orderNo)
        parcel.writeInt(status)
        parcel.writeInt(buyCount)
        parcel.writeDouble(paymentAmount)
        parcel.writeParcelable(merchantInfo, flags)
        parcel.writeString(JSON.toJSONString(groupInfo))
        parcel.writeDouble(redPacketAmount)
        parcel.writeDouble(totalAmount)
        parcel.writeLong(payTime)
        parcel.writeLong(useTime)
        parcel.writeLong(createTime)
        parcel.writeString(phone)
        parcel.writeLong(expireTime)
        parcel.writeInt(cancelStatus)
        parcel.writeValue(groupId)
        parcel.writeValue(merchantId)
        parcel.writeValue(goodsId)
        parcel.writeValue(userId)
        parcel.writeValue(orderSource)
        parcel.writeString(JSON.toJSONString(goodsInfo))
        parcel.writeValue(serviceCharge)
        parcel.writeInt(orderStatus)
    }

    override fun describeContents(): Int {
        return 0
    }

}
