/*
 * Binds RedPacket items into list rows whose behaviour depends on fragmentType, one of the four
 * companion constants. Every row gets amount, threshold, name and expiry date, and rows with
 * description lines get a collapsible info text that toggles when tapped. History rows stop after
 * an expired or used label. The other types add an expiry hint and a button click hook. The claim
 * type then swaps the button text, and the submit type hides the button and greys out items whose
 * status is not 0.
 */
package com.bratatro.citygroup.module.mine.redpacket

import android.support.v4.content.ContextCompat
import android.widget.TextView

import com.chad.library.adapter.base.BaseViewHolder
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseLiveQuickAdapter
import com.bratatro.citygroup.data.model.RedPacket
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.github.carecluse.superutil.TimeUtils

/**
 * The red envelope adapter can deal with the following.
 * 1.现有红包列表
 * 2.改环境可用红包列表
 * 3.历史红包列表
 * 4.确认订单页用可用红包列表
 *
 */
class RedPacketApt(layoutId: Int, private var fragmentType: Int = RED_FRAGMENT) :
    BaseLiveQuickAdapter<RedPacket, BaseViewHolder>(layoutId) {

    init {
        // An out-of-time layout passed with the default type is treated as the history list, so
        // callers need not pass the type for it.
        if (layoutId == R.layout.item_red_packet_out_time_list && fragmentType == RED_FRAGMENT) {
            fragmentType = RED_HISTORY_FRAGMENT
        }
    }

    override fun convert(helper: BaseViewHolder, item: RedPacket) {
        helper.setText(R.id.tv_packet_money, MoneyTextUtil.getMoneyText(item.urpPrice))
            .setText(R.id.tv_packet_used_money, "满${MoneyTextUtil.getText(item.limitPrice)}可用")
            .setText(R.id.tv_packet_name, item.name ?: "")
            .setText(
                R.id.tv_packet_time,
                "有效期至 ${TimeUtils.millis2String(item.expireTime, "yyyy/MM/dd")}"
            )
        // The toggle is wired only when there are description lines; flipping openDes on the item
        // keeps the expanded state when rows are rebound.
        item.des?.takeIf { it.isNotEmpty() }?.let { _ ->
            helper.getView<TextView>(R.id.tv_packet_used_info)
                ?.let { textView ->
                    refreshHintText(textView, item)
                    textView.setOnClickListener {
                        item.openDes = !item.openDes
                        refreshHintText(textView, item)
                    }
                }
        }
        // setGone shows the view when its flag is true, so the info text and dashed divider appear
        // only for non-empty descriptions.
        helper.setGone(R.id.tv_packet_used_info, !item.des.isNullOrEmpty())
            .setGone(R.id.dash_divider, !item.des.isNullOrEmpty())
        //历史列表页面比较简单
        if (fragmentType == RED_HISTORY_FRAGMENT) {
            // Status 0 labels the button as expired and any other status as used; returning skips
            // the hint and button setup below.
            helper.setText(R.id.bt_use_packet, if (item.status == 0) "已过期" else "已使用")
            return
        }
        //我的红包列表页面的底部提示信息
        helper.setText(
            R.id.tv_packet_time_hint,
            when (item.leaveExpireDay) {
                // leaveExpireDay values 0, 1 and 2 give today, tomorrow and day-after-tomorrow
                // hints; any other count leaves the hint blank.
                0 -> "今天过期"
                1 -> "明天过期"
                2 -> "后天过期"
                else -> ""
            }
        )
        // Registers the button for child clicks so the owning screen handles use or claim taps.
        helper.addOnClickListener(R.id.bt_use_packet)
        when (fragmentType) {//等于0的时候不需要调整,值为0默认UI
            // Status -1 marks a packet already claimed: its expiry date is hidden and the button
            // reads as claimed.
            RED_INSERT_FRAGMENT -> {
                helper.setGone(R.id.tv_packet_time_hint, false)
                    .setGone(R.id.tv_packet_time, item.status == -1)
                    .setText(R.id.bt_use_packet, if (item.status == -1) "已领取" else "领取")
            }
            SUBMIT_FRAGMENT -> {
                helper.setGone(R.id.bt_use_packet, false)
                    .setGone(R.id.tv_packet_time_hint, false)
                // Status 0 keeps the normal colors; any other status greys every text to black_d7.
                helper.setTextColor(//红包金额
                    R.id.tv_packet_money,
                    ContextCompat.getColor(mContext, if (item.status == 0) R.color.packet_red else R.color.black_d7)
                )
                    .setTextColor(//满多少可用
                        R.id.tv_packet_used_money,
                        ContextCompat.getColor(mContext, if (item.status != 0) R.color.black_d7 else R.color.packet_red)
                    )
                    .setTextColor(//标题
                        R.id.tv_packet_name,
                        ContextCompat.getColor(mContext, if (item.status == 0) R.color.black else R.color.black_d7)
                    )
                    .setTextColor(
                        R.id.tv_packet_time,
                        ContextCompat.getColor(mContext, if (item.status == 0) R.color.black_b3 else R.color.black_d7)
                    )
                    .setTextColor(//显示使用规则
                        R.id.tv_packet_used_info,
                        ContextCompat.getColor(mContext, if (item.status == 0) R.color.black_bd else R.color.black_d7)
                    )
            }
        }
    }

    companion object {
        const val RED_FRAGMENT = 0         //我的红包fragment
        const val RED_HISTORY_FRAGMENT = 1 //历史红包fragment
        const val RED_INSERT_FRAGMENT = 2  //改环境可用红包fragment
        const val SUBMIT_FRAGMENT = 3      //提交订单可用红包fragment
    }

    /**
     * 刷新提示文本布局
     */
    fun refreshHintText(textView: TextView, item: RedPacket) {
        // The non-null assertion relies on convert calling this only when des is non-empty.
        with(item.des!!) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                when {
                    // Only descriptions longer than two lines get an arrow, pointing up when
                    // expanded.
                    size > 2 -> {
                        if (item.openDes) R.drawable.draw_up else R.drawable.xiangxia2
                    }
                    else -> 0
                },
                0
            )
            var txt = ""
            // Collapsed rows keep the first two lines, so four lines a, b, c, d show as "a\nb";
            // the trailing newline is trimmed afterwards.
            for ((index, des) in this.withIndex()) {
                if (item.openDes || index < 2) {
                    txt += des + "\n"
                }
            }
            textView.text = txt.trimEnd('\n')
        }
    }
}
