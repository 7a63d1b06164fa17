/*
 * Holds a category name and icon with an optional label id and a selection flag; the
 * three-argument constructor builds an entry directly, leaving icon empty.
 */
package com.bratatro.citygroup.data.model

import com.alibaba.fastjson.annotation.JSONCreator

class Category {

    var name: String = ""
    var icon: String = ""
    var labelId: Int? = null
    var isSelected: Boolean = false

    @JSONCreator
    constructor() : super()

    constructor(labelId: Int?, name: String, isSelected: Boolean) : this() {
        this.labelId = labelId
        this.name = name
        this.isSelected = isSelected
    }

}
