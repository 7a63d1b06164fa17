/*
 * Holds one summary per message type; either field stays null when the response has no entry of
 * that type.
 */
package com.bratatro.citygroup.data.remote

import com.bratatro.citygroup.data.model.MessagePageInfo

//“消息”页面的结果
class MessagePageResult {
    var groupMessage : MessagePageInfo? = null//团购消息
    var orderMessage : MessagePageInfo? = null//订单消息
}
