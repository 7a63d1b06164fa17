/*
 * Binds each GroupMessage into an item_group_message_list row. Time, title, subtitle, the tinted
 * goods name and the image are set for every item, and the two trailing label/value pairs then
 * depend on the constructor's type. When type is 1 those pairs always show the price and the user
 * names. Otherwise messageType picks a quantity/validity, order-amount or refund layout. The
 * adapter keeps no state besides type, which MessageListFragment passes from its own argument.
 */
package com.bratatro.citygroup.module.message.list

import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.ImageView

import com.chad.library.adapter.base.BaseViewHolder
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseLiveQuickAdapter
import com.bratatro.citygroup.data.model.GroupMessage
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.bratatro.citygroup.utilitie.utils.MineTimeUtils
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil

/**
 * type is fixed for each adapter instance, so one list never mixes the two row layouts.
 */
class MessageAdapter(private val type: Int) : BaseLiveQuickAdapter<GroupMessage, BaseViewHolder>(R.layout.item_group_message_list) {
    override fun convert(helper: BaseViewHolder, item: GroupMessage) {
        // A null goodsName still gives the bare label, so the row never shows the text "null".
        val goodsName = "商品名称：${item.goodsName ?: ""}"
        // Color only the five-character label prefix
        val goodsNameText = SpannableString(goodsName).apply {
            // The span range 0..5 covers exactly "商品名称：", which is four characters plus the
            // full-width colon, so changing the label text means changing the end index too.
            setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.black_23))
                    , 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        helper.setText(R.id.tv_message_time, MineTimeUtils.getMessageTime(item.createTime))
                .setText(R.id.tv_message_title, item.title ?: "")
                .setText(R.id.tv_message_dsc, item.subTitle ?: "")
                .setText(R.id.tv_message_goods_name, goodsNameText)
        GlideApp.with(mContext).load(item.goodsImage).simpleOptions().into(helper.getView<ImageView>(R.id.iv_message_icon))

        if (type == 1) {
            helper.setText(R.id.tv_goods_item_name0, R.string.goods_price)
                    .setText(R.id.tv_goods_item0, MoneyTextUtil.getMoneyText(item.goodsPrice))
                    .setText(R.id.tv_goods_item_name1, R.string.group_users)
                    .setText(R.id.tv_goods_item1, item.userNames?.toString() ?: "")
        } else {
            when (item.messageType) {
                // In this library the flag passed to setGone is the visibility: true shows the
                // second pair and false hides it, so codes 10 to 14, 20, 21 and 26 show the
                // validity date.
                10, 11, 12, 13, 14, 20, 21, 26 -> helper.setText(R.id.tv_goods_item_name0, R.string.goods_number)
                        .setText(R.id.tv_goods_item0, "${item.goodsNumber}")
                        .setText(R.id.tv_goods_item_name1, R.string.use_validity_time)
                        .setText(R.id.tv_goods_item1, item.validityDate ?: "")
                        .setGone(R.id.tv_goods_item_name1, true)
                        .setGone(R.id.tv_goods_item1, true)
                // Order-amount messages (22) hide the second pair entirely and show only the order
                // amount.
                22 -> helper.setText(R.id.tv_goods_item_name0, R.string.order_money_text)
                        .setText(R.id.tv_goods_item0, MoneyTextUtil.getMoneyText(item.orderAmount))
                        .setGone(R.id.tv_goods_item_name1, false)
                        .setGone(R.id.tv_goods_item1, false)
                // Refund codes 23 to 25 show both the refund amount and where the refund goes.
                23, 24, 25 -> helper.setText(R.id.tv_goods_item_name0, R.string.refund_money_text)
                        .setText(R.id.tv_goods_item0, MoneyTextUtil.getMoneyText(item.refundAmount))
                        .setText(R.id.tv_goods_item_name1, R.string.refund_money_to)
                        .setText(R.id.tv_goods_item1, item.refundMethod ?: "")
                        .setGone(R.id.tv_goods_item_name1, true)
                        .setGone(R.id.tv_goods_item1, true)
            }
        }


    }
}
