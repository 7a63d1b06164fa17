/*
 * Holds one group's state, built by fastjson through the no-arg constructor. Non-null defaults
 * such as an empty groupUser list and empty strings keep those fields from reading null, while
 * userGroupInfos stays null when unset.
 */
package com.bratatro.citygroup.data.model

import com.alibaba.fastjson.annotation.JSONCreator

class GroupInfo @JSONCreator constructor() {

    var completeTime: Long = 0

    var createTime: Long = 0

    var expiredTime: Long = 0

    var goodsId: Int = 0

    var groupId: Int = 0

    var groupLackNum: Int = 0

    var groupNum: Int = 0

    var groupUser: List<GroupedUser> = emptyList()

    var returnable: Int = 0

    var remainTime: String = ""

    var merchantId: Int = 0

    var startUserAvatar: String = ""

    var startUserId: Int = 0

    var startUserNick: String = ""

    var status: Int = 0

    var userGroupInfos: ArrayList<GroupedUser>? = null

}
