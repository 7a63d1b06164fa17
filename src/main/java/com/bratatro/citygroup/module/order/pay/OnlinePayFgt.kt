/*
 * Lets the user pay an order online with Alipay or WeChat, showing the amount due and a countdown
 * to the payment deadline. The order number comes from the fragment arguments. Each view model
 * request has a status LiveData that drives the progress display and a data LiveData that drives
 * the next step: remaining time, then the pay info that launches an SDK, then the order status and
 * the real group before moving to the result screen. Alipay results come back through an Rx
 * subscriber and WeChat results through an EventBus event. Both end in paySuccess or payFailure,
 * and a main-thread Handler ticks the countdown once a second.
 */
package com.bratatro.citygroup.module.order.pay

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.alipay.sdk.app.PayTask
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.PayInfo
import com.bratatro.citygroup.data.model.PayResult
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.eventbus.WeiXinPayEvent
import com.bratatro.citygroup.module.main.MainFragment
import com.bratatro.citygroup.module.order.detail.OrderDetailFragment
import com.bratatro.citygroup.module.order.result.OrderResultFgt
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.github.carecluse.superutil.CacheDoubleUtils
import com.github.carecluse.superutil.TimeUtils
import com.github.carecluse.superutil.ToastUtils
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fgt_online_pay.view.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 在线支付
 */
class OnlinePayFgt : BaseFragment(), View.OnClickListener,PayCallback {

    /**
     * 订单号
     */
    private var orderNo: String? = null

    /**
     * 总价格
     */
    private var totalPrice: Double = 0.0

    /**
     * 完全支付所剩时间
     */
    private var leftTimeSecond: Int = 0

    /**
     * ViewModelProviders.of(this) scopes the view model to this fragment, so it is kept across
     * configuration changes.
     */
    private val viewModel: OnlinePayViewMoel by lazy {
        ViewModelProviders.of(this).get(OnlinePayViewMoel::class.java)
    }

    /**
     * orderNo stays null when no arguments were passed. The steps that use `?.let` then do
     * nothing, while the order and group observers use `!!` on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            orderNo = it.getString(ARGS_ORDER_NO)
        }
        registerEvent()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fgt_online_pay, container, false)

    /**
     * The observers are attached before requestRemainTime runs, so its response is handled here.
     */
    override fun initView(view: View) {
        initToolbar("在线支付")

        requestListeners()

        view.weixin.setOnClickListener(this)
        view.alipay.setOnClickListener(this)
        view.pay.setOnClickListener(this)

        refreshPayLay()

        //获取当前用户信息
        val user = CacheDoubleUtils.getInstance()
            .getParcelable<User>("user_info", User.CREATOR)

        // The remaining time is only requested when a cached user and an order number both exist.
        // Otherwise the price stays at 0.0 and no countdown starts.
        user?.let {
            orderNo?.let {
                viewModel.requestRemainTime(user.userId!!, it)
            }
        }
    }

    private fun requestListeners() {
        viewModel.remainStatus.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })

        // refreshPrice runs even for a null value and then shows the current totalPrice, which
        // starts at 0.0.
        viewModel.remain.observe(this, Observer {
            it?.let {
                totalPrice = it.paymentAmount
                // The difference is in milliseconds here and only becomes seconds in refreshTime.
                // An expiry already past (or absent, 0) gives 0, so the countdown closes the screen.
                leftTimeSecond = it.expireTime.minus(TimeUtils.getNowTimeMills()).coerceAtLeast(0).toInt()
                refreshTime()
            }
            refreshPrice()
        })

        viewModel.payInfoStatus.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })

        // The branch is chosen by payType when the response arrives. If the user switches method
        // between tapping pay and the response, the newer choice is used.
        viewModel.payInfo.observe(this, Observer {
            it?: return@Observer
            if (payType == PAY_TYPE_ALIPAY) {
                performAlipay(it)
            }else{
                registerEvent()
                val api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
                // The request is only sent when WeChat is installed and supports payment.
                // Otherwise the user only sees a toast and nothing further happens.
                if (api.isWXAppInstalled && api.wxAppSupportAPI >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT) {
                    api.registerApp("YOUR_WECHAT_APP_ID")
                    api.sendReq(it.wechatResponseVO)
                }else{
                    ToastUtils.showShortToast("您没有安装微信或当前安装的微信版本不支持")
                }
            }
        })

        viewModel.orderStatus.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })

        // A confirmed order status leads to the real-group lookup. Its result decides which group
        // the user ended up in.
        viewModel.order.observe(this , Observer {
            it?.let {
                viewModel.getRealGroup(orderNo!!)
            }
        })

        viewModel.realGroupStatus.observe(this , Observer {
            NetworkError.statusWithProgress(_mActivity , it)
        })

        viewModel.realGroup.observe(this , Observer {
            if (it?.afterGroupId != it?.beforeGroupId){
                ToastUtils.showShortToast("您加入的团已满员，已自动为您匹配可加入的团")
            }
            // This moves to the result screen and pops the stack back to MainFragment, which stays
            // on it.
            startWithPopTo(OrderResultFgt.newInstance(orderNo!!) , MainFragment::class.java , false)
        })
    }

    /**
     * PayTask.pay blocks until the Alipay flow ends, so it runs on the io scheduler and its result
     * string is handled on the main thread.
     */
    @SuppressLint("CheckResult")
    fun performAlipay(result: PayInfo){
        Observable.just(result.alipayStr)
                .observeOn(Schedulers.io())
                .map { PayTask(_mActivity).pay(it,true) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    val payResult = PayResult(it)
                    payResult.result

                    // 9000 goes to paySuccess, 8000 only shows a toast and leaves the screen open,
                    // and any other status goes to payFailure.
                    val resultStatus = payResult.resultStatus
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus,"9000")) { //支付成功
                        paySuccess()
                    } else {
                        if (TextUtils.equals(resultStatus,"8000")) { //支付结果确认中
                            ToastUtils.showShortToast("支付结果确认中")
                        } else {
                            payFailure()
                        }
                    }
                })
    }

    /**
     * 更新价格显示
     */
    private fun refreshPrice() {
        val totalPriceText = MoneyTextUtil.getMoneyText(totalPrice)

        refreshTotalPrice(totalPriceText)

        MoneyTextUtil.setText(totalPrice, view?.real_pay)
    }

    private fun refreshTotalPrice(totalPriceText: String) {
        // The first six characters get the TextOnlinePay style and the rest gets the orange style.
        // This assumes the total_sure_pay label is six characters long, so the amount is the part
        // in orange.
        val spanTotal = SpannableString(getString(R.string.total_sure_pay) + totalPriceText)
        spanTotal.setSpan(
            TextAppearanceSpan(
                _mActivity,
                R.style.TextOnlinePay
            ), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spanTotal.setSpan(
            TextAppearanceSpan(
                _mActivity,
                R.style.TextOnlinePayOrange
            ), 6, spanTotal.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        view?.total_pay?.apply { text = spanTotal }
    }

    /**
     * 开始计算剩余时间
     */
    private var countDownTime: Int = 0
    private var isCountDown = false
    /**
     * The division by 1000 is done in place, so it relies on each remain response setting
     * leftTimeSecond fresh from milliseconds. For example, 90,061,000 ms becomes 90,061 s, and
     * days is then 1.
     */
    private fun refreshTime() {
        leftTimeSecond /= 1000

        val days = leftTimeSecond / 86400
        if (days > 0) {
            view?.days?.text = "${days}天"
            view?.days?.visibility = View.VISIBLE
        } else {
            view?.days?.visibility = View.GONE
        }

        // The whole time goes to the ticker, which shows whole days separately and the rest as
        // hours, minutes and seconds. From 90,061 s this shows 1天 and 01:01:01.
        countDownTime = leftTimeSecond

        codeCountDown()
    }

    /**
     * The first tick is posted right away. Later ticks repost themselves while isCountDown is
     * true.
     */
    private fun codeCountDown() {
        isCountDown = true
        handler.post(countDown)
    }

    /**
     * The gone flag is only passed for hours: at 0 hours both hour digits and time_hd are hidden.
     * Minutes and seconds are always shown, even as 0 and 0.
     */
    private fun setTimeText(time: Int, time1: TextView,time2:TextView, gone: Boolean) {
        if (gone) {
            view?.time_hd?.visibility = if (time > 0) View.VISIBLE else View.GONE
        }
        if (time <= 0 && gone) {
            time1.visibility = View.GONE
            time2.visibility = View.GONE
        }else{
            time1.visibility = View.VISIBLE
            time2.visibility = View.VISIBLE
            // Each value is shown as two single digits, so 37 becomes "3" and "7". Hours stay
            // below 24 because whole days are taken off them.
            val a = time / 10
            time1.text = a.toString()

            val b = time % 10
            time2.text = b.toString()
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * every tick runs there.
     */
    private val handler = Handler()
    /**
     * Each tick renders countDownTime, decrements it and reposts itself one second later. From
     * 90,061 it shows 1 day, hour 90061/3600%24 = 1, minute 1501%60 = 1 and second 1, then stores
     * 90,060. At zero it stops, hides progress and leaves the screen by back press. When the view
     * is gone, neither branch runs, so the chain ends.
     */
    private val countDown: Runnable by lazy { object : Runnable {
        override fun run() {
            view?.run {
                if (countDownTime > 0) {
                    days.text = "${countDownTime / 86400}天"
                    days.visibility = if (countDownTime >= 86400) View.VISIBLE else View.GONE
                    setTimeText(countDownTime / 3600 % 24, time_h1,time_h2, true)
                    setTimeText(countDownTime / 60 % 60, time1,time2, false)
                    setTimeText(countDownTime % 60, time3,time4, false)
                    countDownTime--
                    if (isCountDown) handler.postDelayed(this@OnlinePayFgt.countDown, 1000)
                } else {
                    if (isCountDown) {
                        handler.removeCallbacks(this@OnlinePayFgt.countDown)
                        (activity as BaseActivity).dismissProgress()
                        _mActivity.onBackPressed()
                    }
                }
            }
        }
    } }

    /**
     * 支付方式,1:支付宝,2:微信
     */
    private var payType: Int = PAY_TYPE_ALIPAY

    /**
     * A missing order number means nothing is requested. Any payType other than Alipay requests
     * WeChat pay info.
     */
    private fun pay(){
        when(payType){
            PAY_TYPE_ALIPAY -> orderNo?.let { viewModel.requestPayInfo(PAY_TYPE_ALIPAY , it) }
            else -> orderNo?.let { viewModel.requestPayInfo(PAY_TYPE_WECHAT , it) }
        }
    }

    companion object {
        const val ARGS_ORDER_NO = "order_no"
        const val PAY_TYPE_ALIPAY = 1
        const val PAY_TYPE_WECHAT = 2

        @JvmStatic
        fun newInstance(orderNo: String) = OnlinePayFgt().apply {
            arguments = Bundle().apply {
                putString(ARGS_ORDER_NO, orderNo)
            }
        }
    }

    /**
     * Picking a method only changes the selection. Payment starts only from the pay button.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.alipay -> {
                payType = PAY_TYPE_ALIPAY
                refreshPayLay()
            }
            R.id.weixin -> {
                payType = PAY_TYPE_WECHAT
                refreshPayLay()
            }
            R.id.pay -> {
                pay()
            }
        }
    }

    /**
     * Exactly one of the two method views is marked selected, matching payType.
     */
    private fun refreshPayLay() {
        view?.alipay?.isSelected = payType == PAY_TYPE_ALIPAY
        view?.weixin?.isSelected = payType == PAY_TYPE_WECHAT
    }

    /**
     * Shows or hides the host activity's progress. The host is cast to BaseActivity, so it must be
     * one.
     */
    override fun changeProgressShow(isShow: Boolean) {
        if (isShow) {
            (activity as BaseActivity).showProgress()
        }else{
            (activity as BaseActivity).dismissProgress()
        }
    }

    /**
     * 标记预支付已完成
     */
    override fun hasPreparePay() {

        isPreparePay = true
    }

    /**
     * 是否准备支付
     */
    private var isPreparePay: Boolean = false

    /**
     * 支付成功
     */
    override fun paySuccess() {
        // Removing the countdown stops expiry from closing the screen while the order status is
        // being confirmed.
        orderNo?.let {
            viewModel.requestOrderStatus(payType , it)
        }

        handler.removeCallbacks(countDown)
    }


    /**
     * 支付失败
     */
    override fun payFailure() {
        ToastUtils.showShortToast("支付失败")
        // The order detail screen gets orderNo as it is, even if it is null, and the stack is
        // popped back to MainFragment.
        startWithPopTo(OrderDetailFragment.newInstance(orderNo) , MainFragment::class.java , false)
    }

    /**
     * Runs on the main thread. State 0 succeeds, -1 only shows a toast and keeps the user here,
     * and -2 counts as a failure. Any other state only hides the progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWeiXinPay(event: WeiXinPayEvent){
        (_mActivity as BaseActivity).dismissProgress()
        when(event.state){
            0 -> {
                paySuccess()
            }
            -1 ->ToastUtils.showShortToast("支付失败>>${event.state}")
            -2 -> {
                ToastUtils.showShortToast("用户取消>>${event.state}")
                payFailure()
            }
        }
    }
}
