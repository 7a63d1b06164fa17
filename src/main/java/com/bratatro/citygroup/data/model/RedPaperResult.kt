/*
 * Wraps a nullable list of red packets; null means no list was set.
 */
package com.bratatro.citygroup.data.model

//红包结果
class RedPaperResult {
    var redPaper: ArrayList<RedPacket>? = null
}
