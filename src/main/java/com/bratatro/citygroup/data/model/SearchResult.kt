/*
 * Search result built by fastjson: matching goods and merchants, each defaulting to an empty list.
 */
package com.bratatro.citygroup.data.model

import com.alibaba.fastjson.annotation.JSONCreator

data class SearchResult @JSONCreator constructor(
        var goods: List<Goods> = listOf(),
        var merchants: List<ShopGoods> = listOf()
)
