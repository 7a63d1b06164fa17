/*
 * List entry pairing a search type with a keyword, always reported as the summary item type.
 */
package com.bratatro.citygroup.data.model

import com.chad.library.adapter.base.entity.MultiItemEntity

data class SearchType(val type: Int = 0, val keyword: String = "") : MultiItemEntity {
    override fun getItemType() = ITEM_TYPE.ITEM_TYPE_SUMMARY
}
