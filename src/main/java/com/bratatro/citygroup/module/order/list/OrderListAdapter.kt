/*
 * Fills each item_order_list row from an Order: merchant, goods name, count, price, status and
 * control labels, and the goods image loaded with Glide. The status label and control label come
 * from Order.ORDER_STATUS_DATA, indexed by the order's status. convert calls refreshTimerView to
 * run or clear the row's payment countdown. It calls getOrderPriceText to choose the price
 * wording. The control label is registered as a child click, so the hosting screen can act on the
 * text it shows.
 */
package com.bratatro.citygroup.module.order.list

import android.annotation.SuppressLint
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseLiveQuickAdapter
import com.bratatro.citygroup.data.model.Order
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.bratatro.citygroup.utilitie.utils.MineTimeUtils
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.bratatro.citygroup.widget.CountDownTextView

class OrderListAdapter : BaseLiveQuickAdapter<Order, BaseViewHolder>(R.layout.item_order_list) {
    override fun convert(helper: BaseViewHolder, item: Order) {
        helper.setText(R.id.tv_merchant_name, item.merchantInfo?.name ?: "")
                .setText(R.id.tv_goods_name, item.goodsInfo?.goodsName)
                .setText(R.id.tv_count, mContext.getString(R.string.count_text, item.buyCount))
                .setText(R.id.tv_total, getOrderPriceText(item))
                .setText(R.id.tv_order_status, Order.ORDER_STATUS_DATA[item.getOrderStatus()][0])
                .setText(R.id.tv_order_control, Order.ORDER_STATUS_DATA[item.getOrderStatus()][1])
                .addOnClickListener(R.id.tv_order_control)

        refreshTimerView(helper, item)
        GlideApp.with(mContext)
                .load(item.goodsInfo?.url)
                .simpleOptions()
                .into(helper.getView<ImageView>(R.id.iv_goods_img))
    }

    @SuppressLint("SetTextI18n")
    private fun refreshTimerView(helper: BaseViewHolder, item: Order) {
        val timer = helper.getView<CountDownTextView>(R.id.tv_pay_time_count_down)
        if (Order.ORDER_STATUS_DATA[item.getOrderStatus()][0] == "待付款"
                || Order.ORDER_STATUS_DATA[item.getOrderStatus()][0] == "待分享") {
            // Row views are recycled, so the timer is created only on a view's first bind; later
            // binds reuse it and only reset millisInFuture to this order's leftTime before start.
            if (timer.timer == null) {
                timer.timer = object : CountDownTextView.MCountDownTimer(item.leftTime, 1000) {
                    override fun onTick(view: TextView, millisUntilFinished: Long) {
                        view.text = "剩余" + MineTimeUtils.getCountDownTimeString(millisUntilFinished, "HH:mm:ss")
                    }

                    override fun onFinish(view: TextView) {
                        view.text = ""
                    }

                }
            } else {
                timer.millisInFuture = item.leftTime
            }
            timer.start()
        } else {
            // Cancelling and clearing the text here keeps a recycled view from still showing a
            // countdown left over from an earlier order that was "待付款" or "待分享".
            timer.cancel()
            timer.text = ""
        }
    }

    /**
     * Status 0, or status 3 with cancelStatus 1 or 2, uses wait_pay_price_text; every other
     * combination uses real_pay_price_text, both with paymentAmount formatted by getMoneyText.
     */
    private fun getOrderPriceText(item: Order): String = when (item.status) {
        // 待付款
        0 -> mContext.getString(R.string.wait_pay_price_text, MoneyTextUtil.getMoneyText(item.paymentAmount))
        // 退款中
        3 -> when (item.cancelStatus) {
            1, 2 -> mContext.getString(R.string.wait_pay_price_text, MoneyTextUtil.getMoneyText(item.paymentAmount))
            else -> mContext.getString(R.string.real_pay_price_text, MoneyTextUtil.getMoneyText(item.paymentAmount))
        }
        // 已退款
        // 已使用
        // 待使用
        else -> mContext.getString(R.string.real_pay_price_text, MoneyTextUtil.getMoneyText(item.paymentAmount))
    }

}
