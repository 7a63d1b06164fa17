/*
 * Merchant profile data that fastjson builds through the no-argument constructor and that Android
 * can pass between components as a Parcelable. writeToParcel flattens the sixteen fields in a
 * fixed order. The Parcel constructor, reached through CREATOR, reads them back in exactly that
 * order, so the two lists must change together.
 */
package com.bratatro.citygroup.data.model

import android.os.Parcel
import android.os.Parcelable

import com.alibaba.fastjson.annotation.JSONCreator

class Merchant : Parcelable {

    var merchantId: Int? = null

    var region: String? = null

    var address: String? = null

    var avatar: String? = null

    var businessHours: String? = null

    var checkStatus: Int? = null

    var latitude: String? = null

    var longitude: String? = null

    var name: String? = null

    var contactPhone: String? = null

    var status: Int? = null

    var createBy: String? = null

    var createTime: String? = null

    var updateBy: String? = null

    var updateTime: String? = null

    var phone: String? = null

    @JSONCreator
    constructor()

    /**
     * Reads fields in the same sequence writeToParcel wrote them. A Parcel carries no field names,
     * so adding, removing or reordering a field on only one side shifts every later read.
     */
    constructor(parcel: Parcel) : this() {
        // Nullable Ints go through writeValue/readValue, which keep a null marker. as? Int turns
        // null, or any non-Int value, into null instead of throwing.
        merchantId = parcel.readValue(Int::class.java.classLoader) as? Int
        region = parcel.readString()
        address = parcel.readString()
        avatar = parcel.readString()
        businessHours = parcel.readString()
        checkStatus = parcel.readValue(Int::class.java.classLoader) as? Int
        latitude = parcel.readString()
        longitude = parcel.readString()
        name = parcel.readString()
        contactPhone = parcel.readString()
        status = parcel.readValue(Int::class.java.classLoader) as? Int
        createBy = parcel.readString()
        createTime = parcel.readString()
        updateBy = parcel.readString()
        updateTime = parcel.readString()
        phone = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(merchantId)
        parcel.writeString(region)
        parcel.writeString(address)
        parcel.writeString(avatar)
        parcel.writeString(businessHours)
        parcel.writeValue(checkStatus)
        parcel.writeString(latitude)
        parcel.writeString(longitude)
        parcel.writeString(name)
        parcel.writeString(contactPhone)
        parcel.writeValue(status)
        parcel.writeString(createBy)
        parcel.writeString(createTime)
        parcel.writeString(updateBy)
        parcel.writeString(updateTime)
        parcel.writeString(phone)
    }

    /**
     * No special objects such as file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android framework finds it when unparceling. newArray returns an array
     * of the requested size filled with nulls.
     */
    companion object CREATOR : Parcelable.Creator<Merchant> {
        override fun createFromParcel(parcel: Parcel): Merchant {
            return Merchant(parcel)
        }

        override fun newArray(size: Int): Array<Merchant?> {
            return arrayOfNulls(size)
        }
    }


}
