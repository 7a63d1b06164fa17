/*
 * Summary of a user's orders: three status counts, a list of order rows and a leftTime value.
 */
package com.bratatro.citygroup.data.model

import com.alibaba.fastjson.annotation.JSONCreator

class MineOrder {

    var waitForPayCount: Int = 0

    var waitForShareCount: Int = 0

    var waitForUseCount: Int = 0

    var orderOfMineList: List<MinePageOrder>? = null

    var leftTime: Long = 0

    @JSONCreator
    constructor() {}
}
