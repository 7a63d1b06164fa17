/*
 * Binds a mixed list of shop rows and goods rows into two item layouts. The init block maps each
 * entity's runtime type to an item type and registers one layout per type. convert then branches
 * on the holder's view type, casts the item, fills its views and registers click targets, which
 * the adapter reports through its item-child-click listener.
 */
package com.bratatro.citygroup.module.goods.merchant

import android.text.SpannableStringBuilder
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.util.MultiTypeDelegate
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseLiveQuickAdapter
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.data.model.ITEM_TYPE
import com.bratatro.citygroup.data.model.ShopGoods
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.github.carecluse.superutil.SpannableStringUtils
import java.util.Locale

class MerchantApt(data: MutableList<MultiItemEntity>?) :
    BaseLiveQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {
    /**
     * The delegate is set in init so it is in place before any holder is created. In the when, the
     * first matching branch wins, and an entity of neither class gets -1, which has no registered
     * layout.
     */
    init {
        multiTypeDelegate = object : MultiTypeDelegate<MultiItemEntity>() {
            override fun getItemType(entity: MultiItemEntity?): Int {
                return when (entity) {
                    is ShopGoods -> ITEM_TYPE.ITEM_TYPE_MERCHANT
                    is Goods -> ITEM_TYPE.ITEM_TYPE_GOODS
                    else -> -1
                }
            }
        }
        multiTypeDelegate
            .registerItemType(ITEM_TYPE.ITEM_TYPE_MERCHANT, R.layout.item_merchant)
            .registerItemType(ITEM_TYPE.ITEM_TYPE_GOODS, R.layout.item_goods)
    }

    override fun convert(helper: BaseViewHolder?, item: MultiItemEntity?) {

        // Branches on the holder's view type rather than the item class. If the safe cast fails,
        // it yields null, so the row is left unbound.
        when (helper?.itemViewType) {
            ITEM_TYPE.ITEM_TYPE_MERCHANT -> (item as? ShopGoods)?.let {
                // Converts meters to kilometers: 1530 gives 1.53, shown as "距离1.53km". A null
                // distance becomes 0, and setGone with false hides the distance view.
                val distance = it.distance?.div(1000) ?: 0f
                helper?.setText(R.id.tv_merchant_name, it.name)
                    ?.setText(R.id.tv_distance, "距离" + String.format(Locale.getDefault(), "%.2f", distance) + "km")
                    ?.setGone(R.id.tv_distance, distance > 0)
                helper?.addOnClickListener(R.id.ll_go_merchant)
            }
            ITEM_TYPE.ITEM_TYPE_GOODS -> (item as? Goods)?.let {
                // distance is in meters, shown in km
                val distance = it.distance?.div(1000f) ?: 0f
                // Shows the group price when supportGroup == 1, otherwise the single price. A null
                // original price falls back to 0.0 before getOriginalPrice formats it.
                helper?.setText(R.id.tv_merchant_name, it.name ?: "")
                    ?.setText(
                        R.id.tv_group_price, MoneyTextUtil.getMoneyText(
                            if (it.supportGroup == 1) it.groupPrice else it.singlePrice
                        )
                    )
                    ?.setText(R.id.tv_origin_price, getOriginalPrice(it.originalPrice ?: 0.0))
                    ?.setText(R.id.tv_distance, String.format(Locale.getDefault(), "%.2f", distance) + "km")
                    ?.setText(R.id.tv_desc, it.desc ?: "")
                    ?.setGone(R.id.tv_distance, distance > 0)

                // The cover is loaded with the adapter's context on every bind, so a recycled row
                // receives the new item's image.
                helper?.getView<ImageView>(R.id.iv_cover)?.apply {
                    GlideApp
                        .with(mContext)
                        .load(it.cover)
                        .simpleOptions()
                        .into(this)
                }

                // The tag and button text both depend on supportGroup == 1, so any other value,
                // including null, gets the non-group wording.
                helper?.getView<TextView>(R.id.tv_tag)?.apply {
                    text = if (it.supportGroup == 1) "拼" else "惠"
                }

                helper?.getView<Button>(R.id.btn_group)?.apply {
                    text = if (it.supportGroup == 1) "去拼单" else "立即抢购"
                }

                // The whole goods card is a child click target, so taps on it arrive in the
                // item-child-click listener.
                helper?.addOnClickListener(R.id.cl_goods)
            }
        }
    }

    /**
     * Builds a fixed label followed by the formatted money text and applies strikethrough before
     * create().
     */
    private fun getOriginalPrice(price: Double): SpannableStringBuilder {
        return SpannableStringUtils.getBuilder("门店价：")
            .append(MoneyTextUtil.getMoneyText(price))
            .setStrikethrough()
            .create()
    }

}
