/*
 * Models one goods offer whose fastjson-built instances travel between Android components as a
 * Parcelable and appear in a multi-type list as ITEM_TYPE_GOODS. fastjson fills the public
 * properties after calling the annotated no-arg constructor. The Parcel constructor and
 * writeToParcel form a pair that must read and write the same fields in the same order, with
 * nullable values going through writeValue and readValue so that null survives. details, imgs and
 * supportGroup are not written to the Parcel, so a rebuilt copy holds their defaults: null, null
 * and 1.
 */
package com.bratatro.citygroup.data.model

import android.os.Parcel
import android.os.Parcelable

import com.alibaba.fastjson.annotation.JSONCreator
import com.chad.library.adapter.base.entity.MultiItemEntity

class Goods @JSONCreator constructor() : Parcelable, MultiItemEntity {

    var availableStatus: String? = null
    var beginTime: Long? = null
    var collected: Boolean = false
    var collectionId: Int? = null
    var cover: String? = null
    var desc: String? = null
    var detailStr: String? = null
    var details: List<Detail>? = null
    var distance: Int? = null
    var endTime: Long? = null
    /**
     * Starts at 0 rather than null, but a Parcel round trip restores whatever was held when
     * written, including null.
     */
    var goodsId: Int? = 0
    var groupNum: Int = 0
    var groupPrice: Double = 0.0
    var imgs: List<Image>? = null
    var merchantId: Int? = null
    var name: String? = null
    var notice: String? = null
    var originalPrice: Double? = null
    var purchaseLimit: Int = 1
    var returnable: String? = null
    var reservationTime: String? = null
    var singlePrice: Double = 0.0
    var status: Int = 0
    var supportGroup: Int = 1
    var tobeGroup: Int? = null
    var tobeSold: Int? = null
    var todaySold: Int? = null
    var totalSold: Int? = null
    var totalUsed: Int = 0
    var unavailableStatus: String? = null
    var inviteRewardAmount: Double? = null

    /**
     * Reads fields strictly in writeToParcel's order, so a field added to one method but not at
     * the same position in the other shifts every later read onto the wrong bytes.
     */
    constructor(parcel: Parcel) : this() {
        availableStatus = parcel.readString()
        // readValue returns null for a value written as null, and as? turns a value of any other
        // type into null instead of throwing.
        beginTime = parcel.readValue(Long::class.java.classLoader) as? Long
        endTime = parcel.readValue(Long::class.java.classLoader) as? Long
        desc = parcel.readString()
        goodsId = parcel.readValue(Int::class.java.classLoader) as? Int
        groupNum = parcel.readInt()
        groupPrice = parcel.readDouble()
        returnable = parcel.readString()
        merchantId = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        originalPrice = parcel.readValue(Double::class.java.classLoader) as? Double
        purchaseLimit = parcel.readInt()
        reservationTime = parcel.readString()
        singlePrice = parcel.readDouble()
        unavailableStatus = parcel.readString()
        notice = parcel.readString()
        detailStr = parcel.readString()
        totalUsed = parcel.readInt()
        // The flag is written as 1 or 0, and any non-zero byte reads back as true.
        collected = parcel.readByte() != 0.toByte()
        status = parcel.readInt()
        inviteRewardAmount = parcel.readValue(Double::class.java.classLoader) as? Double
        cover = parcel.readString()
        distance = parcel.readValue(Int::class.java.classLoader) as? Int
        tobeSold = parcel.readValue(Int::class.java.classLoader) as? Int
        todaySold = parcel.readValue(Int::class.java.classLoader) as? Int
        totalSold = parcel.readValue(Int::class.java.classLoader) as? Int
        tobeGroup = parcel.readValue(Int::class.java.classLoader) as? Int
        collectionId = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(availableStatus)
        parcel.writeValue(beginTime)
        parcel.writeValue(endTime)
        parcel.writeString(desc)
        parcel.writeValue(goodsId)
        parcel.writeInt(groupNum)
        parcel.writeDouble(groupPrice)
        parcel.writeString(returnable)
        parcel.writeValue(merchantId)
        parcel.writeString(name)
        parcel.writeValue(originalPrice)
        parcel.writeInt(purchaseLimit)
        parcel.writeString(reservationTime)
        parcel.writeDouble(singlePrice)
        parcel.writeString(unavailableStatus)
        parcel.writeString(notice)
        parcel.writeString(detailStr)
        parcel.writeInt(totalUsed)
        parcel.writeByte(if (collected) 1 else 0)
        parcel.writeInt(status)
        parcel.writeValue(inviteRewardAmount)
        parcel.writeString(cover)
        parcel.writeValue(distance)
        parcel.writeValue(tobeSold)
        parcel.writeValue(todaySold)
        parcel.writeValue(totalSold)
        parcel.writeValue(tobeGroup)
        parcel.writeValue(collectionId)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getItemType(): Int {
        return ITEM_TYPE.ITEM_TYPE_GOODS
    }

    /**
     * A line item that only fastjson fills; it is not Parcelable and is not written by
     * writeToParcel.
     */
    class Detail @JSONCreator constructor() {
        var classification: String? = null
        var detailId: Int? = null
        var name: String? = null
        var price: Double? = null
        var quantity: Int? = null
    }

    class Image @JSONCreator constructor() {
        var imgId: Int? = null
        var url: String? = null
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Android looks
     * up to rebuild a Goods from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Goods> {
        override fun createFromParcel(parcel: Parcel): Goods {
            return Goods(parcel)
        }

        override fun newArray(size: Int): Array<Goods?> {
            return arrayOfNulls(size)
        }
    }
}
