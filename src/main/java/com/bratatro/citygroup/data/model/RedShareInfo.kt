/*
 * Plain holder for a red packet count, share link, title, content, icon and valid flag.
 */
package com.bratatro.citygroup.data.model

class RedShareInfo {
    var redPaperCount: Int = 0
    var shareUrl: String? = null
    var shareUrlContent: String? = null
    var shareUrlTitle: String? = null
    var shareUrlicon: String? = null
    var validFlag: Int = 0
}
