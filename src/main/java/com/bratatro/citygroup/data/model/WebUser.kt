/*
 * Web user built by fastjson with a guid, token, avatar and name, each with a non-null default.
 */
package com.bratatro.citygroup.data.model

import com.alibaba.fastjson.annotation.JSONCreator

data class WebUser @JSONCreator constructor(
        var guid: Long = 0L,
        var token: String = "",
        var userAvatar: String = "",
        var userName: String = ""
)
