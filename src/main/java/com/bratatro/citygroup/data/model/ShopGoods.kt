/*
 * Merchant row with optional id, name, distance and goods; it reports the merchant item type to
 * multi-type list adapters.
 */
package com.bratatro.citygroup.data.model

import com.chad.library.adapter.base.entity.MultiItemEntity

class ShopGoods : MultiItemEntity {

    var merchantId: Int? = null

    var name: String? = null

    var distance: Float? = null

    var goodsInfos: List<Goods>? = null

    override fun getItemType() = ITEM_TYPE.ITEM_TYPE_MERCHANT
}
