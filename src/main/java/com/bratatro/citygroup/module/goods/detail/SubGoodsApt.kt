/*
 * Sectioned list adapter showing goods details under text headers. Header entities render with
 * item_subgoods_header and the others with item_subgoods.
 */
package com.bratatro.citygroup.module.goods.detail

import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.SectionEntity
import com.bratatro.citygroup.R
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil

class SubGoodsApt(data: ArrayList<GoodsSectionEntity>?) :
    BaseSectionQuickAdapter<SubGoodsApt.GoodsSectionEntity, BaseViewHolder>(
        R.layout.item_subgoods,
        R.layout.item_subgoods_header,
        data
    ) {

    override fun convertHead(helper: BaseViewHolder?, item: GoodsSectionEntity?) {
        helper?.setText(R.id.text, item?.header)
    }

    override fun convert(helper: BaseViewHolder?, item: GoodsSectionEntity?) {
        // With name "Tea" and quantity 2 the text is "Tea (2)". A null name gives " (2)", and a
        // missing price is formatted as 0.0.
        helper?.setText(R.id.text, "${item?.t?.name ?: ""} (${item?.t?.quantity})")
            ?.setText(R.id.tv_amount, MoneyTextUtil.getMoneyText(item?.t?.price ?: 0.0))
    }

    /**
     * One constructor builds a header row and the other wraps a Goods.Detail row.
     */
    class GoodsSectionEntity : SectionEntity<Goods.Detail> {
        constructor(isHeader: Boolean, header: String) : super(isHeader, header)
        constructor(detail: Goods.Detail) : super(detail)
    }
}
