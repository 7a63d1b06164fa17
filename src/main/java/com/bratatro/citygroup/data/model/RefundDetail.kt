package com.bratatro.citygroup.data.model

/**
 * Description:    退款详情
 */
class RefundDetail {
    /** 订单号  */
    var orderNo: String? = null

    /** 申请人（用户）  */
    var applicant: String? = null

    /** 申请时间  */
    var applyTime: Long = 0

    /** 退款金额  */
    var refundAmount: Double = 0.0

    /** 退款状态  */
    var refundStatus: Int = 0

    /** 退款时间  */
    var refundTime: Long = 0

    /** 状态  */
    var status: Int = 0
}
