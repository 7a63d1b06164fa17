/*
 * ObjectBox entity for one search keyword; an id of 0 lets the store assign it on insert.
 */
package com.bratatro.citygroup.data.model

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
class SearchKeyword {

    @Id
    var id: Long = 0

    var keyword: String? = null

    constructor()

    constructor(keyword: String?) {
        this.keyword = keyword
    }
}
