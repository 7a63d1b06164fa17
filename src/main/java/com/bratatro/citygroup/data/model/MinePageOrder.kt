/*
 * One order row with goods, price and order details. fastjson builds it via the no-argument
 * constructor, and any field it does not fill stays zero or null.
 */
package com.bratatro.citygroup.data.model

import com.alibaba.fastjson.annotation.JSONCreator

class MinePageOrder {

    var groupId: Int = 0

    var status: Int = 0

    var goodsId: Int = 0

    var goodsName: String? = null

    var originalPrice: Double = 0.0

    var orderNo: String? = null

    var totalAmount: Double = 0.0

    var goodsUrl: String? = null

    var expireTime: Long = 0

    @JSONCreator
    constructor() {}

}
