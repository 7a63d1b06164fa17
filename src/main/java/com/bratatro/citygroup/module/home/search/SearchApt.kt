/*
 * Binds a mixed search result list of merchants, goods and summary headers, choosing each row's
 * layout from the runtime class of its entity. The delegate in init maps classes to item types and
 * layouts, and convert reads the view type back from the holder, casts the entity to the matching
 * class and fills the views. Clickable parts are registered as child clicks, so taps reach the
 * adapter's child-click listener rather than its row click listener.
 */
package com.bratatro.citygroup.module.home.search

import android.text.SpannableStringBuilder
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.util.MultiTypeDelegate
import com.bratatro.citygroup.R
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.data.model.ITEM_TYPE
import com.bratatro.citygroup.data.model.SearchType
import com.bratatro.citygroup.data.model.ShopGoods
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.github.carecluse.superutil.SpannableStringUtils

import java.util.Locale

/**
 * Description: 搜索
 */
class SearchApt(data: MutableList<MultiItemEntity>?) : BaseQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {

    init {
        multiTypeDelegate = object : MultiTypeDelegate<MultiItemEntity>() {
            // ShopGoods is tested before Goods, so an entity matching both is shown as a merchant;
            // any other entity, not only SearchType, falls to the summary layout.
            override fun getItemType(entity: MultiItemEntity?): Int {
                return when {
                    entity is ShopGoods -> ITEM_TYPE.ITEM_TYPE_MERCHANT
                    entity is Goods -> ITEM_TYPE.ITEM_TYPE_GOODS
                    else -> ITEM_TYPE.ITEM_TYPE_SUMMARY
                }
            }
        }
        multiTypeDelegate.registerItemType(ITEM_TYPE.ITEM_TYPE_MERCHANT, R.layout.item_merchant)
            .registerItemType(ITEM_TYPE.ITEM_TYPE_GOODS, R.layout.item_goods)
            .registerItemType(ITEM_TYPE.ITEM_TYPE_SUMMARY, R.layout.layout_search_header)
    }

    override fun convert(helper: BaseViewHolder?, item: MultiItemEntity?) {
        val itemType = helper?.itemViewType
        if (itemType == ITEM_TYPE.ITEM_TYPE_MERCHANT) {//商家信息
            // If the cast fails, the let is skipped and nothing in this row is set.
            val shopGoods = item as? ShopGoods
            shopGoods?.let {
                val distance: Float = if (shopGoods.distance != null) shopGoods.distance!! / 1000 else 0F
                helper?.setText(R.id.tv_merchant_name, shopGoods.name)
                    ?.setText(R.id.tv_distance, "距离" + "%.2f".format(Locale.getDefault(), distance) + "km")
                    ?.setGone(R.id.tv_distance, distance > 0)
                helper?.addOnClickListener(R.id.ll_go_merchant)
            }
        } else if (itemType == ITEM_TYPE.ITEM_TYPE_GOODS) {
            val goods = item as? Goods
            goods?.let {
                // The stored distance is divided by 1000 and printed with two decimals and a km
                // suffix, so 2345 gives 2.35km in a locale that uses a dot as the decimal
                // separator.
                val distance: Float = if (goods.distance != null) goods.distance!! / 1000F else 0F
                val goodsName = if (goods.name == null) "" else goods.name!!
                helper?.setText(R.id.tv_merchant_name, goodsName)
                    ?.setText(R.id.tv_group_price, MoneyTextUtil.getMoneyText(if (goods.supportGroup == 1) goods.groupPrice else goods.singlePrice))
                    ?.setText(R.id.tv_original_price, getOriginalPrice(if (goods.originalPrice == null) 0.00 else goods.originalPrice!!))
                    ?.setText(R.id.tv_distance, "%.2f".format(Locale.getDefault(), distance) + "km")
                    ?.setText(R.id.tv_desc, if (goods.desc == null) "" else goods.desc!!)?.setGone(R.id.tv_distance, distance > 0)
                val imageView = helper?.getView<ImageView>(R.id.iv_cover)
                // Glide loads the cover asynchronously into the recycled ImageView, replacing any
                // earlier request on that view.
                imageView?.let { GlideApp.with(mContext).load(goods.cover).simpleOptions().into(it) }
                val tvTag = helper?.getView<TextView>(R.id.tv_shop_tag)
                tvTag?.text = if (goods.supportGroup == 1) "拼" else "惠"
                val tvGroup = helper?.getView<Button>(R.id.btn_group)
                tvGroup?.text = if (goods.supportGroup == 1) "去拼单" else "立即抢购"
                helper?.addOnClickListener(R.id.cl_goods)
            }
        } else if (itemType == ITEM_TYPE.ITEM_TYPE_SUMMARY) {
            val searchType = item as? SearchType
            searchType?.let {
                helper?.setText(R.id.tv_search_name, searchType.keyword)
                    ?.setText(R.id.tv_search_type, "”的" + if (searchType.type == 0) "美食" else "店铺")
                    ?.setGone(R.id.tv_more, searchType.type == 1)
                if (searchType.type == 1) {
                    helper?.addOnClickListener(R.id.ll_search_header)
                }
            }
        }
    }

    /**
     * Builds the original price as a label followed by the formatted amount, struck through; a
     * null original price reaches this method as 0.00.
     */
    private fun getOriginalPrice(price: Double): SpannableStringBuilder = SpannableStringUtils.getBuilder("门店价：").append(MoneyTextUtil.getMoneyText(price)).setStrikethrough().create()
}
