/*
 * Binds each WithdrawRecord to an item_cash_recod row. convert fills in the times, the signed
 * amount, the record name and the goods name, then setRecordState sets the state label last.
 * getRecordName picks the row name from item.type, and the sign and the state label branch on the
 * same type values, with 1 and 6 grouped together and 3 handled on its own.
 */
package com.bratatro.citygroup.module.mine.withdraw

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseLiveQuickAdapter
import com.bratatro.citygroup.data.model.WithdrawRecord
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.github.carecluse.superutil.TimeUtils

class WithdrawRecordApt : BaseLiveQuickAdapter<WithdrawRecord, BaseViewHolder>(R.layout.item_cash_recod) {

    override fun convert(helper: BaseViewHolder, item: WithdrawRecord) {
        // The update time shown is the later of createTime and updateTime, so a record with
        // createTime 1000 and updateTime 0 shows 1000. Types 1 and 6 get a plus sign and every
        // other type gets a minus.
        helper.setText(R.id.tv_start_time, TimeUtils.millis2String(item.createTime, "yy-MM-dd  HH:mm"))
                .setText(R.id.tv_update_time, TimeUtils.millis2String(item.createTime.coerceAtLeast(item.updateTime), "yy-MM-dd  HH:mm"))
                .setText(R.id.tv_money, "${if (item.type == 1 || item.type == 6) "+" else "-"}" + MoneyTextUtil.getText(item.amount, 1))
                .setText(R.id.tv_record_name,getRecordName(item))
                .setText(R.id.tv_goods_name, item.goodsName ?: "")
                .setGone(R.id.tv_goods_name, item.type == 1)
                .setGone(R.id.tv_record_state, item.type != 1)
                .setText(R.id.tv_record_state,getRecordName(item))
        // This runs after the chained setters, so the visibility it sets replaces the setGone
        // above, and where a branch matches, its text and color replace the values set above.
        setRecordState(helper.getView(R.id.tv_record_state) as TextView, item)
    }

    /**
     * Types 1 and 6 get a fixed label and type 3 is made invisible. Any other type is labelled
     * from item.status 0 to 4, and a status outside that range keeps the record name and the color
     * already set in convert.
     */
    private fun setRecordState(view: TextView, item: WithdrawRecord) {
        when (item.type) {
            3 -> view.visibility = View.INVISIBLE
            1, 6 -> {
                view.visibility = View.VISIBLE
                view.text = "已到账"
                view.setTextColor(ContextCompat.getColor(mContext, R.color.black_b3))
            }
            else -> {
                view.visibility = View.VISIBLE
                when (item.status) {
                    0 -> {
                        view.text = "提现中"
                        view.setTextColor(ContextCompat.getColor(mContext, R.color.blue))
                    }
                    1 -> {
                        view.text = "已打款"
                        view.setTextColor(ContextCompat.getColor(mContext, R.color.black_b3))
                    }
                    2 -> {
                        view.text = "提现失败"
                        view.setTextColor(ContextCompat.getColor(mContext, R.color.packet_red))
                    }
                    3 -> {
                        view.text = "审核中"
                        view.setTextColor(ContextCompat.getColor(mContext, R.color.blue))
                    }
                    4 -> {
                        view.text = "已驳回"
                        view.setTextColor(ContextCompat.getColor(mContext, R.color.packet_red))
                    }
                }
            }
        }
    }

    private fun getRecordName(item: WithdrawRecord): String {
        return when (item.type) {
            1 -> "赏金"
            3 -> "消费"
            6 -> "邀新奖励"
            else -> "提现"
        }
    }
}
