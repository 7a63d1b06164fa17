/*
 * Shows an order's coupon with its QR code and polls the server until the code is reported as
 * used. initView registers all observers and then requests the order info. When that info arrives,
 * the page is filled in and the first poll is scheduled on the shared handler. Each poll result
 * either stops polling (a value of 1) or schedules the runnable again after REQUEST_MILLIS, and a
 * failed poll request also reschedules it. After a successful use the fragment asks for red-share
 * info and shows a popup, or closes itself if that lookup fails.
 */
package com.bratatro.citygroup.module.order.coupon

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.module.goods.merchant.MerchantInfoFgt
import com.bratatro.citygroup.module.order.ShareRedPopup
import com.bratatro.citygroup.repository.OrderInfoRepository
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.github.carecluse.superutil.ConvertUtils
import com.github.carecluse.superutil.TimeUtils
import com.github.carecluse.superutil.ToastUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.king.zxing.util.CodeUtils

import kotlinx.android.synthetic.main.fgt_coupon_code.view.*

class CouponFragment : BaseFragment() {

    // Created lazily, on first access from initView, so the fragment is attached by then.
    // ViewModelProviders keeps one instance per fragment scope, so the factory only runs when none
    // exists yet.
    private val viewModel: CouponViewModel by lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return CouponViewModel(OrderInfoRepository.getInstance(), BaseApplication.getInstance()) as T
            }
        }).get(CouponViewModel::class.java)
    }

    companion object {
        /**
         * Mutable, so every later postDelayed call uses whatever value it holds at that moment;
         * the default of 6000 ms means one poll every 6 seconds.
         */
        @JvmStatic
        internal var REQUEST_MILLIS: Long = 6000 // 轮询请求核销结果时间间隔

        @JvmStatic
        fun newInstance(orderNo: String?) = CouponFragment().apply {
            arguments = Bundle().apply {
                // A null order number is stored as an empty string, so the lazy orderNo below
                // never holds null.
                putString("orderNo", orderNo.orEmpty())
            }
        }
    }

    private val orderNo: String by lazy {
        arguments?.getString("orderNo").orEmpty()
    }

    // Handler() binds to the Looper of the thread that first touches it; here that is the main
    // thread, from an observer or onDestroy.
    internal val handler: Handler by lazy { Handler() }
    internal val runnable: Runnable = Runnable{
        // Skips the request if the fragment has already been destroyed when a delayed post fires.
        if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
            viewModel.requestOrderCodeResult(orderNo)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fgt_coupon_code, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun initView(view: View) {
        initToolbar("我的券码")

        viewModel.orderResult.observe(this, Observer {
            it?.apply {
                GlideApp.with(_mActivity)
                        .load(goodsImage)
                        .simpleOptions()
                        .into(view.iv_goods_icon)
                // Renders the code as a 180dp square QR bitmap with the highest error-correction
                // level (H) and no quiet-zone margin.
                val bitmap = CodeUtils.createBarCode(qrCode,
                        BarcodeFormat.QR_CODE, ConvertUtils.dp2px(180f), ConvertUtils.dp2px(180f), HashMap<EncodeHintType, Any>().apply {
                    put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H)
                    put(EncodeHintType.MARGIN, 0)
                })
                GlideApp.with(_mActivity)
                        .load(bitmap)
                        .simpleOptions()
                        .into(view.iv_code)
                view.tv_goods_name.text = name.orEmpty()
                view.tv_remain_time.text = "有效期：${
                TimeUtils.millis2String(beginTime,
                        "yyyy/MM/dd")
                } - ${
                TimeUtils.millis2String(endTime,
                        "yyyy/MM/dd")
                }"

                view.tv_code_password.text = "券码:$qrCode"

                // The reward icon appears only when inviteRewardAmount is positive; tapping it
                // opens the merchant info page for this order's merchantId.
                view.iv_prize_money.visibility = if (inviteRewardAmount > 0)
                    View.VISIBLE
                else
                    View.GONE

                view.iv_prize_money.setOnClickListener {
                    startFragment(MerchantInfoFgt.newInstance(merchantId))
                }

                // Polling begins only after the order details have been shown.
                handler.postDelayed(runnable, REQUEST_MILLIS)
            }
        })

        viewModel.orderNetworkState.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })

        viewModel.result.observe(this, Observer {
            it?.apply {
                // 1 means the code has been used: polling stops and the red-share check runs. Any
                // other value keeps polling.
                if (it == 1) {
                    ToastUtils.showShortToast("使用成功")
                    setFragmentResult(Activity.RESULT_OK, null)
                    handler.removeCallbacks(runnable)
                    viewModel.checkRedShare(orderNo)
                } else {
                    handler.postDelayed(runnable, REQUEST_MILLIS)
                }
            } ?: run {
                // A null result also keeps the poll loop alive.
                handler.postDelayed(runnable, REQUEST_MILLIS)
            }
        })

        viewModel.resultNetworkState.observe(this, Observer {
            // A failed check reschedules the poll, so network errors do not end polling; the error
            // is still reported below.
            if (it?.status == Status.FAILED) {
                handler.postDelayed(runnable, REQUEST_MILLIS)
            }
            NetworkError.error(_mActivity, it?.throwable)
        })

        viewModel.redShareInfo.observe(this, Observer {
            it?.apply {
                ShareRedPopup.show(this@CouponFragment, this)
            }
        })

        // 不要弹出分享红包弹出时 无法关闭界面
        viewModel.redShareNetworkState.observe(this, Observer {
            if (it?.status == Status.FAILED) {
                // Closes the page when the red-share lookup fails, since then no popup will
                // appear.
                pop()
            }
        })


        // Called after every observer is registered, so no emission is missed.
        viewModel.requestOrderCode(orderNo)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending poll so the runnable cannot fire after the fragment is gone.
        handler.removeCallbacks(runnable)
    }

    private var visiblePop = false

    override fun onSupportVisible() {
        super.onSupportVisible()
        if (visiblePop) {
            pop()
        }
    }
}
