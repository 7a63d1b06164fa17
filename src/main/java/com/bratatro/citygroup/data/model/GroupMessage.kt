/*
 * Holds one message record whose only constructor is the implicit no-arg one, with no @JSONCreator
 * annotation; messageType, the counts and the amounts default to zero, and the text fields default
 * to null.
 */
package com.bratatro.citygroup.data.model

class GroupMessage {

    var messageType: Int = 0
    var createTime: Long = 0
    var delFlg: Int = 0
    var goodsImage: String? = null
    var goodsName: String? = null
    var goodsNumber: Int = 0
    var goodsPrice: Double = 0.0
    var orderAmount: Double = 0.0
    var orderNo: String? = null
    var refundAmount: Double = 0.0
    var refundMethod: String? = null
    var subTitle: String? = null
    var title: String? = null
    var userId: Int = 0
    var userNames: List<String>? = null
    var validityDate: String? = null

}
