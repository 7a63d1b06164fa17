/*
 * Binds order rows on the mine page: it loads the goods thumbnail, registers clicks on the cancel
 * and action views, and runs a countdown to the order's expireTime. A countdown timer is attached
 * to each row's CountDownTextView once. Later binds of that recycled view only reset its remaining
 * time. The order status then picks the state label, the action button text and whether the
 * countdown runs.
 */
package com.bratatro.citygroup.module.mine

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bratatro.citygroup.R
import com.bratatro.citygroup.data.model.MinePageOrder
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.bratatro.citygroup.utilitie.utils.MineTimeUtils
import com.bratatro.citygroup.utilitie.utils.SystemTimeUtil
import com.bratatro.citygroup.widget.CountDownTextView
import com.github.carecluse.superutil.TimeUtils

class UserOrderAdapter : BaseQuickAdapter<MinePageOrder, BaseViewHolder>(R.layout.item_mine_order_list) {

    private val timers = ArrayList<CountDownTextView>()

    override fun convert(helper: BaseViewHolder, item: MinePageOrder) {
        GlideApp.with(mContext)
                .load(item.goodsUrl)
                .simpleOptions()
                .into(helper.getView<ImageView>(R.id.iv_thumbnail))
        // BaseQuickAdapter routes clicks on these ids to its child-click listener, not the item
        // click listener.
        helper.addOnClickListener(R.id.tv_cancel)
        helper.addOnClickListener(R.id.iv_action_button)
        val timeView = helper.getView<CountDownTextView>(R.id.tv_time)
        when {
            // The timer's callbacks capture the view, not this item, so a recycled view keeps its
            // first timer and only millisInFuture changes per bind.
            timeView.timer == null -> {
                // Remaining time is expireTime minus the current time, ticking every 1000 ms. For
                // example, an expireTime 90,000 ms ahead gives a 90-second countdown of about 90
                // ticks.
                timeView.timer = object : CountDownTextView.MCountDownTimer(item.expireTime - SystemTimeUtil.currentTimeMillis(),
                        1000) {
                    override fun onTick(view: TextView, millisUntilFinished: Long) {
                        // The pattern uses full-width colons, matching the 00：00：00 text set on
                        // finish.
                        timeView.text = MineTimeUtils.getCountDownTimeString(millisUntilFinished, "HH：mm：ss")
                    }

                    override fun onFinish(view: TextView) {
                        timeView.text = "00：00：00"
                    }
                }
                timers.add(timeView)
            }
            else -> {
                timeView.millisInFuture = item.expireTime - SystemTimeUtil.currentTimeMillis()
            }
        }

        // Statuses 0 and 1 show and start the countdown. Status 2 cancels it and hides it with
        // INVISIBLE, so it keeps its layout space. Any other status changes neither the labels nor
        // the timer.
        when (item.status) {
            0 -> {
                helper.setText(R.id.tv_order_state, "付款仅剩")
                        .setText(R.id.iv_action_button, "去付款")
                timeView.visibility = View.VISIBLE
                timeView.start()
            }
            1 -> {
                helper.setText(R.id.tv_order_state, "拼单仅剩")
                        .setText(R.id.iv_action_button, "邀请好友")
                timeView.visibility = View.VISIBLE
                timeView.start()
            }
            2 -> {
                helper.setText(R.id.tv_order_state, getLeftTime(item))
                        .setText(R.id.iv_action_button, "去使用")
                timeView.cancel()
                timeView.visibility = View.INVISIBLE
            }
            else -> {
            }
        }
    }

    /**
     * Formats expireTime as a yyyy/MM/dd date followed by 过期. This is used as the state label for
     * status 2, where the countdown is hidden.
     */
    private fun getLeftTime(item : MinePageOrder): String {
        return TimeUtils.millis2String(item.expireTime, "yyyy/MM/dd") + "过期"
    }
}
