/*
 * Pairs a possibly null red packet with a flag for whether it can be used.
 */
package com.bratatro.citygroup.data.model

class RecommendRedpaper {
    var canUseRedPaper: Boolean = false
    var redPaper: RedPacket?=null
}
