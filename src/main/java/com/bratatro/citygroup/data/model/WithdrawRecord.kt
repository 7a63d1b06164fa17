/*
 * Plain withdrawal record with user id, trade number, amount, status and times; numeric fields
 * default to zero and strings to null.
 */
package com.bratatro.citygroup.data.model

/**
 * Description:    提现记录
 */
class WithdrawRecord {

    /** 用户Id  */
    var userId: Int = 0

    var type: Int = 0

    /** 交易号  */
    var tradeNo: String? = null

    /** 创建时间  */
    var createTime: Long = 0

    var goodsName: String? = null

    var status: Int = 0

    /** 提现金额  */
    var amount: Double = 0.0

    /** 最后更新时间  */
    var updateTime: Long = 0
}
