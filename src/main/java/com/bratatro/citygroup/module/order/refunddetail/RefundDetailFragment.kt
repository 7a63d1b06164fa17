/*
 * Shows one order's refund details. It reads the order number from the arguments and asks a
 * fragment-scoped RefundDetailViewModel to load that refund. It then fills the layout from each
 * RefundDetail and passes the load's network state to NetworkError.
 */
package com.bratatro.citygroup.module.order.refunddetail

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.repository.OrderInfoRepository
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.github.carecluse.superutil.TimeUtils
import kotlinx.android.synthetic.main.fgt_refund_detail.view.*

class RefundDetailFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): RefundDetailFragment {
            return RefundDetailFragment()
        }
    }

    // Read once, on first use. A missing arguments bundle or a missing key gives an empty string,
    // and that empty string is still sent with the request.
    private val orderNo by lazy { arguments?.getString("orderNo") ?: "" }

    private val viewModel : RefundDetailViewModel by lazy {
        // The factory ignores modelClass and always builds a RefundDetailViewModel.
        // ViewModelProviders keeps one instance per fragment, so the factory runs only when no
        // instance exists yet.
        ViewModelProviders.of(this, object : ViewModelProvider.Factory{
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return RefundDetailViewModel(OrderInfoRepository.getInstance(),BaseApplication.getInstance()) as T
            }

        }).get(RefundDetailViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fgt_refund_detail, container, false)
    }

    override fun initView(view: View) {
        initToolbar("退款详情")
        viewModel.orderResult.observe(this, Observer { result ->
            result?.let {
                // Status 4 picks the first label. Every other status, unknown ones included, shows
                // the second label.
                view.tv_refund_state.text = if (result.status == 4) "退款成功" else "退款中"
                view.tv_money_number.text = MoneyTextUtil.getMoneyText(result.refundAmount)
                view.tv_refund_money_start_user.text = result.applicant?:""
                view.tv_order_number.text = result.orderNo?:""
                view.tv_goods_name.text = arguments?.getString("goodsName")?:""
                // Each time row is visible only for a positive timestamp. The text below is still
                // formatted when its row is hidden.
                view.ll_start_time.visibility = if (result.applyTime > 0)View.VISIBLE else View.GONE
                view.ll_money_arrival.visibility = if (result.refundTime > 0)View.VISIBLE else View.GONE
                view.tv_start_apply_time.text = TimeUtils.millis2String(result.applyTime,"yyyy/MM/dd    HH:mm")
                view.tv_money_arrival_time.text = TimeUtils.millis2String(result.refundTime,"yyyy/MM/dd    HH:mm")

                // Codes 1 to 6 map to reason labels, and any other refundStatus leaves the field
                // empty.
                view.tv_refund_money_type.text = run {
                    when(result.refundStatus) {
                        1 -> "用户取消"
                        2 -> "拼团未成功"
                        3 -> "过期未使用"
                        4 -> "退款失败，重新退款"
                        5 -> "回调时已取消"
                        6 -> "刷单"
                        else -> ""
                    }
                }



            }
        })

        viewModel.orderNetworkState.observe(this, Observer { networkState ->
            NetworkError.statusWithProgress(_mActivity, networkState)
        })

        // Starts the load once both observers are attached, so the result reaches the views
        // through orderResult.
        viewModel.requestRefundDetail(orderNo)
    }


}
