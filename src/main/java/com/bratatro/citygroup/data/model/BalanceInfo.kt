/*
 * Holds a merchant's balance, payout accounts and a status code, filled by fastjson through the
 * empty constructor; numbers default to zero.
 */
package com.bratatro.citygroup.data.model

import com.alibaba.fastjson.annotation.JSONCreator

class BalanceInfo {

    var merchantId: Int = 0
    var balance: Double = 0.0
    var autoAmout: Double = 0.0
    var bankAccount: String? = null
    var wechatAccount: String? = null
    var alipayAccount: String? = null
    var status: Int = 0

    @JSONCreator
    constructor() : super()
}
