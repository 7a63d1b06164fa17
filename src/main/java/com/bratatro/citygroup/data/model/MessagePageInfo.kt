package com.bratatro.citygroup.data.model

/**
 * Latest message of one type on the message page: type 1 group-buy, 2 order; createTime in ms.
 */
class MessagePageInfo {

    var type: Int = 0
    var title: String? = null
    var createTime: Long = 0

}
