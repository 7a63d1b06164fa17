/*
 * Plain mutable holder for an order's QR code, its status, time window, merchant and goods
 * details.
 */
package com.bratatro.citygroup.data.model

class OrderQrCodeInfo {

    var qrCode: String? = null
    var status: Int = 0
    var beginTime: Long = 0
    var endTime: Long = 0
    var merchantId: Int = 0
    var goodsImage: String? = null
    var inviteRewardAmount: Double = 0.0
    var name: String? = null
}
