/*
 * Holds a search hint and a list of banner images, each with a photo, target ids and links. The
 * empty constructors let fastjson start from blank strings, zeros and an empty list.
 */
package com.bratatro.citygroup.data.model

import com.alibaba.fastjson.annotation.JSONCreator

data class Banner @JSONCreator constructor(
        var searchHint: String,
        var banner: List<Image>
) {

    data class Image(
            var bannerId: Int,
            var photoUrl: String,
            var frameType: Int,
            var goodsId: Int,
            var merchantId: Int,
            var adUrl: String,
            var appUrl: String
    ) {
        @JSONCreator
        constructor() : this(0, "", 0, 0, 0, "", "")
    }

    @JSONCreator
    constructor() : this("", emptyList())

}
