/*
 * Mutable holder for a user's order, payment and profile fields. fastjson fills it through the
 * no-argument constructor, while the other constructor sets only a local drawable resource.
 */
package com.bratatro.citygroup.data.model

import android.support.annotation.DrawableRes

import com.alibaba.fastjson.annotation.JSONCreator

class GroupedUser {

    @DrawableRes
    var avatarRes: Int = 0

    var goodsId: Int = 0

    var nickName: String? = null

    var avatar: String? = null

    var userId: Int = 0

    var payType: Int = 0

    var orderNo: String? = null

    var paymentAmount: Double = 0.0

    var orderSource: Int = 0

    var buyCount: Int = 0

    var groupCreateTime: Long = 0

    var phone: String? = null

    @JSONCreator
    constructor() {}

    constructor(avatarRes: Int) {
        this.avatarRes = avatarRes
    }
}
