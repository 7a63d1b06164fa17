/*
 * User account record that fastjson builds through the no-argument constructor and that Android
 * can pass between components as a Parcelable. writeToParcel writes all twelve fields in a fixed
 * order, and the Parcel constructor reads them back in exactly that order. CREATOR rebuilds
 * instances and sizes arrays from that constructor. Any new field must be added at the same
 * position in both methods, or every later field is read into the wrong property.
 */
package com.bratatro.citygroup.data.model

import android.os.Parcel
import android.os.Parcelable

import com.alibaba.fastjson.annotation.JSONCreator

open class User @JSONCreator constructor() : Parcelable {

    var id: Long = 0

    var userId: Int? = 0

    var token: String? = null

    var nickName: String? = null

    var phone: String? = null

    var avatar: String? = null

    var password: String? = null

    var refreshToken: String? = null

    var accessToken: String? = null

    var openid: String? = null

    //授权域
    var scope: String? = null
    //推送的token
    var pushToken: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        // userId is nullable, so it travels through writeValue and readValue, which keep null; a
        // null or non-Int value becomes null here.
        userId = parcel.readValue(Int::class.java.classLoader) as? Int
        token = parcel.readString()
        nickName = parcel.readString()
        phone = parcel.readString()
        avatar = parcel.readString()
        password = parcel.readString()
        refreshToken = parcel.readString()
        accessToken = parcel.readString()
        openid = parcel.readString()
        scope = parcel.readString()
        pushToken = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeValue(userId)
        parcel.writeString(token)
        parcel.writeString(nickName)
        parcel.writeString(phone)
        parcel.writeString(avatar)
        parcel.writeString(password)
        parcel.writeString(refreshToken)
        parcel.writeString(accessToken)
        parcel.writeString(openid)
        parcel.writeString(scope)
        parcel.writeString(pushToken)
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
