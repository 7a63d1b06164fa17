/*
 * Binds one goods item into a list row: title, price, store price, distance, description, cover,
 * and group-buy or discount labels. Invite reward text is bound too when showPrize is set. Items
 * with supportGroup equal to 1 use the group price and group wording, and all others use the
 * single price and sale wording. The constructor chooses the row layout, and its flags decide
 * whether the distance and reward views appear.
 */
package com.bratatro.citygroup.adapter

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseViewHolder
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseLiveQuickAdapter
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.github.carecluse.superutil.SpannableStringUtils

import java.util.Locale

/**
 * 商品样式
 */
class GoodsApt(
    layoutId: Int = R.layout.item_goods_prize,
    private val showPrize: Boolean = false,
    private val showDistance: Boolean = false
) : BaseLiveQuickAdapter<Goods, BaseViewHolder>(layoutId) {

    override fun convert(helper: BaseViewHolder, item: Goods) {


        // Distance is divided by 1000 and shown with two decimals, so 1234 becomes 1.23km. The
        // view is shown only when showDistance is set and that value is above zero.
        helper.setText(R.id.tv_title, item.name ?: "")
            .setText(
                R.id.tv_group_price, MoneyTextUtil.getMoneyText(
                    if (item.supportGroup == 1) {
                        // Only supportGroup equal to 1 picks the group price; any other value,
                        // null included, falls to singlePrice.
                        item.groupPrice
                    } else {
                        item.singlePrice
                    }
                )
            )
            .setText(R.id.tv_original_price, getOriginalPrice(item.originalPrice ?: 0.0))
            .setText(R.id.tv_distance, "%.2fkm".format(Locale.getDefault(), item.distance?.let { it / 1000f }))
            .setText(R.id.tv_desc, item.desc ?: "")
        (helper.getView<TextView>(R.id.tv_distance))?.visibility = if (showDistance
            && (item.distance?.let { it / 1000f } ?: 0f) > 0f
        ) View.VISIBLE else View.GONE
        //邀请奖励
        if (showPrize) {
            // setGone shows a view when its flag is true, so both reward views appear only for a
            // reward amount above zero.
            helper.setGone(
                R.id.tv_reward_type,
                (item.inviteRewardAmount ?: 0.0) > 0.0
            )
                .setGone(
                    R.id.tv_reward_introduce,
                    (item.inviteRewardAmount ?: 0.0) > 0.0
                )
            (helper.getView<TextView>(R.id.tv_reward_type))?.text =
                if (item.supportGroup == 1) "新客邀请奖励" else "每单邀请奖励"

            // A missing reward is formatted as 0.0, though both reward views are hidden in that
            // case.
            val rewardText = MoneyTextUtil.getMoneyText(item.inviteRewardAmount ?: 0.0)
            (helper.getView<TextView>(R.id.tv_reward_introduce))?.text =
                "奖励邀请人${rewardText}${if (item.supportGroup == 1) "元/本店新客" else "元/单"}"
        }



        // The layout id varies, so the cover load is skipped when the row has no iv_cover view.
        val cover = helper.getView<ImageView>(R.id.iv_cover)
        if (cover != null)
            GlideApp.with(mContext).load(item.cover).simpleOptions().into(cover)
        (helper.getView<TextView>(R.id.tv_group))?.text =
            if (item.supportGroup == 1) "拼" else "惠"
        (helper.getView<Button>(R.id.btn_group))?.text =
            if (item.supportGroup == 1) "去拼单" else "立即抢购"

        // Taps on these two child views reach the adapter's child click listener rather than the
        // row click listener.
        helper.addOnClickListener(R.id.tv_delete_collect)
        helper.addOnClickListener(R.id.content)
    }

    /**
     * Builds the store-price label followed by the formatted price, with strikethrough styling.
     */
    private fun getOriginalPrice(price: Double): SpannableStringBuilder {
        return SpannableStringUtils.getBuilder("门店价：")
            .append(
                MoneyTextUtil.getMoneyText(price)
            ).setStrikethrough().create()
    }
}
