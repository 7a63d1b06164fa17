/*
 * Holds a goods summary that fastjson fills through the no-arg constructor; unlike in Goods, the
 * prices and inviteRewardAmount default to 0.0 rather than null.
 */
package com.bratatro.citygroup.data.model

import com.alibaba.fastjson.annotation.JSONCreator

class GoodsInfo @JSONCreator constructor() {

    var beginTime: Long? = null

    var endTime: Long? = null

    var goodsId: Int = 0

    var goodsName: String? = null

    var groupPrice: Double = 0.0

    var inviteRewardAmount: Double = 0.0

    var originalPrice: Double = 0.0

    var singlePrice: Double = 0.0

    var supportGroup: Int = 0

    var url: String? = null

}
