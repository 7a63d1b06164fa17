/*
 * Holds a titled agreement text; fastjson uses the empty constructor, while the two-argument one
 * sets both fields directly.
 */
package com.bratatro.citygroup.data.model

import com.alibaba.fastjson.annotation.JSONCreator

class Agreement {

    var title: String? = null
    var content: String? = null

    @JSONCreator
    constructor() : super()

    constructor(title: String?, content: String?) {
        this.title = title
        this.content = content
    }

}
