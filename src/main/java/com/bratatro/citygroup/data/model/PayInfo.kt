/*
 * Payment parameters built by fastjson: an Alipay string or a WeChat PayReq.
 */
package com.bratatro.citygroup.data.model

import com.alibaba.fastjson.annotation.JSONCreator
import com.tencent.mm.opensdk.modelpay.PayReq

class PayInfo @JSONCreator constructor() {
    var alipayStr: String? = null//支付宝支付
    var wechatResponseVO: PayReq? = null//微信参数
}
