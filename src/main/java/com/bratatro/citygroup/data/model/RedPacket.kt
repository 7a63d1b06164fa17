/*
 * Red packet model built by fastjson through its no-arg constructor; leaveExpireDay and the text
 * fields may be null, the rest default to 0 or false.
 */
package com.bratatro.citygroup.data.model

import com.alibaba.fastjson.annotation.JSONCreator

class RedPacket @JSONCreator constructor() {
    var redId: Int = 0
    var name: String? = null
    var description: String? = null
    var leaveExpireDay: Int? = null
    var expireTime: Long = 0
    var createTime: Long = 0
    var urpPrice: Double = 0.0
    var limitPrice: Double = 0.0
    var des: List<String>? = null
    var openDes: Boolean = false
    var status: Int = 0
    var paperId: Int = 0
}
