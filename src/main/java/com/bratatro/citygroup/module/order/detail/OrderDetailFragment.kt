/*
 * Shows the detail screen for one order, loading it through OrderDetailViewModel with the
 * "orderNo" argument and repainting every view in refreshOrderUI each time the order LiveData
 * emits. Labels for the three control buttons come from a per-status table. Clicks on those
 * buttons are routed by their current label text, so the label table and clickControlView must
 * stay in step. Delete and cancel go through the view model, and the view model's results either
 * pop this fragment or reload the order. Paying and coupon use open child fragments for result
 * with USE_ORDER, and a RESULT_OK return reloads the order. Statuses 0 and 6 run countdowns that
 * request the order again when they report timeOver, and status 2 starts a red-packet share check
 * whose result toggles the share icon and popup.
 */
package com.bratatro.citygroup.module.order.detail

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bratatro.citygroup.R
import com.bratatro.citygroup.adapter.OrderGroupUserApt
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.Order
import com.bratatro.citygroup.module.goods.detail.GoodsDetailFgt
import com.bratatro.citygroup.module.goods.merchant.MerchantInfoFgt
import com.bratatro.citygroup.module.order.ShareRedPopup
import com.bratatro.citygroup.module.order.coupon.CouponFragment
import com.bratatro.citygroup.module.order.pay.OnlinePayFgt
import com.bratatro.citygroup.module.order.refunddetail.RefundDetailFragment
import com.bratatro.citygroup.repository.OrderInfoRepository
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.bratatro.citygroup.utilitie.share.ShareModel
import com.bratatro.citygroup.utilitie.share.ShareWeiXinModel
import com.bratatro.citygroup.utilitie.utils.MapUtil
import com.bratatro.citygroup.utilitie.utils.MineTimeUtils
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.bratatro.citygroup.widget.CountDownTextView
import com.github.carecluse.superutil.IntentUtils
import com.github.carecluse.superutil.TimeUtils
import com.github.carecluse.superutil.ToastUtils
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * The fragment is its own View.OnClickListener, so the single onClick below handles every view
 * registered in initView.
 */
class OrderDetailFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fgt_order_detail, container, false)
    }

    /**
     * Lazy, so the cast of _mActivity runs only on the first share, when the fragment is attached.
     * The host must be a BaseActivity or the cast throws. All four share callbacks are empty.
     */
    private val shareModel: ShareWeiXinModel by lazy {
        ShareWeiXinModel(object : UMShareListener {
            override fun onResult(platform: SHARE_MEDIA?) {}

            override fun onCancel(platform: SHARE_MEDIA?) {}

            override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {}

            override fun onStart(platform: SHARE_MEDIA?) {}
        }, _mActivity as BaseActivity)
    }

    /**
     * Assigned from the confirm button of the delete and cancel dialogs, holding the dialog that
     * started the request.
     */
    private var waitDialog: DialogInterface? = null

    /**
     * A custom factory is needed because OrderDetailViewModel takes constructor arguments.
     * ViewModelProviders scopes the instance to this fragment, and the lazy delegate creates it on
     * first use in initView.
     */
    val viewModel by lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return OrderDetailViewModel(OrderInfoRepository.getInstance(), BaseApplication.getInstance()) as T
            }

        }).get(OrderDetailViewModel::class.java)
    }
    /**
     * lateinit. It is assigned in initView before any observer is registered, so setOrderUserList,
     * reached only from the order observer, always finds it set.
     */
    private lateinit var adapter: OrderGroupUserApt

    /**
     * Order matters here: click listeners, the adapter and all observers are set up first, and
     * requestOrderDetail is called last, so every result has an observer waiting.
     */
    override fun initView(view: View) {
        initToolbar("订单详情")
        view.findViewById<Button>(R.id.bt_delete_order).setOnClickListener(this)
        view.findViewById<Button>(R.id.bt_order_control).setOnClickListener(this)
        view.findViewById<FrameLayout>(R.id.fl_order_control_click).setOnClickListener(this)
        view.findViewById<Button>(R.id.bt_goods_control).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_link_store).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_navigation_store).setOnClickListener(this)
        view.findViewById<ConstraintLayout>(R.id.cl_order_goods).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.iv_prize_money).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.iv_share).setOnClickListener(this)
        val rvOrderUserList = view.findViewById<RecyclerView>(R.id.rv_order_user_list)
        // The group member avatars scroll horizontally.
        rvOrderUserList.layoutManager = LinearLayoutManager(_mActivity, OrientationHelper.HORIZONTAL, false)
        adapter = OrderGroupUserApt()
        adapter.bindToRecyclerView(view.findViewById(R.id.rv_order_user_list))
        //订单信息
        viewModel.orderResult.observe(this, Observer { it ->
            it?.let { order ->
                refreshOrderUI(order, view)
            }
        })
        // Load state of the order request goes to NetworkError.statusWithRefresh together with the
        // swipe layout.
        viewModel.orderNetworkState.observe(this, Observer {
            NetworkError.statusWithRefresh(view.findViewById(R.id.sl_refresh_order_detail), _mActivity, it)
        })
        // Pull-to-refresh calls refreshOrderDetail, which takes no order number, unlike the
        // initial requestOrderDetail call.
        view.findViewById<SwipeRefreshLayout>(R.id.sl_refresh_order_detail)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    viewModel.refreshOrderDetail()
                }
            })
        // Any non-null result of a status update, such as the cancel at status 3, reloads the
        // order so the screen shows the new status.
        viewModel.updateOrderResult.observe(this, Observer {
            it?.let {
                viewModel.refreshOrderDetail()
            }
        })
        // Progress for status updates is handled by NetworkError.statusWithProgress, separately
        // from the refresh spinner of the order load.
        viewModel.updateOrderNetworkState.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })
        // Only validFlag == 1 shows the share icon and opens ShareRedPopup straight away. A null
        // value or any other flag hides the icon.
        viewModel.redShareInfo.observe(this, Observer {
            if (it != null && it.validFlag == 1) {
                view.findViewById<ImageView>(R.id.iv_share).visibility = View.VISIBLE
                ShareRedPopup.show(this, it)
            } else {
                view.findViewById<ImageView>(R.id.iv_share).visibility = View.GONE
            }
        })
        // A non-null delete result closes this screen with pop().
        viewModel.deleteOrderResult.observe(this, Observer {
            if (it != null) {
                pop()
            }
        })
        // A missing "orderNo" argument is sent as an empty string.
        viewModel.requestOrderDetail(arguments?.getString("orderNo") ?: "")
    }

    /**
     * Only a RESULT_OK return from a fragment started with USE_ORDER reloads the order and sets
     * showSuccessDialog. Other codes and cancelled results are ignored.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == USE_ORDER && resultCode == Activity.RESULT_OK) {
            viewModel.refreshOrderDetail()
            showSuccessDialog = true
        }
    }

    /**
     * The cases are chosen by view id. The three control buttons are handed on to
     * clickControlView, which branches on label text instead.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bt_order_control, R.id.bt_goods_control, R.id.bt_delete_order -> {
                // The cast holds because Button extends TextView.
                clickControlView(v as TextView)
            }
            R.id.tv_link_store -> {
                showCallDlg()
            }
            R.id.tv_navigation_store -> {
                showNavDlg()
            }
            // Reopens the popup with the last red-share info. Nothing happens until a value has
            // arrived.
            R.id.iv_share -> {
                viewModel.redShareInfo.value?.let { ShareRedPopup.show(this, it) }
            }
            R.id.cl_order_goods -> {
                viewModel.orderResult.value?.let {
                    // A missing goodsInfo or goodsId falls back to id 0.
                    startFragment(GoodsDetailFgt.newInstance(it.goodsInfo?.goodsId ?: 0))
                }
            }
            R.id.iv_prize_money -> {
                // Runs even when no order is loaded yet, in which case merchant id 0 is passed.
                startFragment(MerchantInfoFgt.newInstance(viewModel.orderResult.value?.merchantInfo?.merchantId ?: 0))
            }
        }
    }

    /**
     * Branches on the visible label, which refreshOrderUI takes from
     * Order.ORDER_DETAIL_STATUS_DATA. Changing a label string in that table changes which branch
     * fires. Any label that matches no case and does not contain "去付款" does nothing.
     */
    private fun clickControlView(control: TextView) {
        when (control.text) {
            "邀请好友拼单" -> shareToGetUser()
            "删除订单" -> deleteOrder()
            "取消订单" -> cancelOrder()
            "去使用" -> {
                // Started for result with USE_ORDER so that onFragmentResult reloads the order
                // after the coupon is used.
                startForResult(
                    CouponFragment.newInstance(viewModel.orderResult.value?.orderNo ?: ""),
                     USE_ORDER
                )
            }
            "去付款" -> {
                // The pay screen opens only while leftTime is positive. When no order is loaded,
                // leftTime falls back to 0 and nothing opens.
                if ((viewModel.orderResult.value?.leftTime ?: 0L) > 0L) {
                    startForResult(
                        OnlinePayFgt.newInstance(viewModel.orderResult.value?.orderNo ?: ""),
                         USE_ORDER
                    )
                }
            }
            "再次购买", "商品详情" -> {
                viewModel.orderResult.value?.let {
                    startFragment(GoodsDetailFgt.newInstance(it.goodsInfo?.goodsId?:0))
                }
            }
            "退款详情" -> {
                // The refund screen reads its order number and goods name from bundle keys.
                // Missing values are passed as empty strings.
                val fragment = RefundDetailFragment()
                val bundle = Bundle()
                bundle.putString("orderNo", viewModel.orderResult.value?.orderNo ?: "")
                bundle.putString("goodsName", viewModel.orderResult.value?.goodsInfo?.goodsName ?: "")
                fragment.arguments = bundle
                startFragment(fragment)
            }
            else -> {
                // Reached for the pending-payment button: refreshOrderUI appends the payment
                // amount, so the label becomes "去付款" plus the amount text. That no longer equals
                // "去付款", but it still contains it.
                if (control.text.contains("去付款")) {
                    if ((viewModel.orderResult.value?.leftTime ?: 0L) > 0L) {
                        startForResult(OnlinePayFgt.newInstance(viewModel.orderResult.value?.orderNo ?: ""), USE_ORDER)
                    }
                }
            }
        }
    }

    /**
     * The map is opened only when both merchant coordinates are non-null. The three empty strings
     * and the final label are passed as they are.
     */
    private fun showNavDlg() {
        viewModel.orderResult.value?.merchantInfo?.let { merchant ->
            if (merchant.longitude != null && merchant.latitude != null) {
                MapUtil.openMapDirection(
                    _mActivity,
                    "", "", "",
                    merchant.longitude,
                    merchant.latitude,
                    merchant.address,
                    "同城拼好店")
            }
        }
    }

    /**
     * Shows the merchant phone in a dialog that cannot be dismissed by back or an outside tap.
     * Confirm starts the intent from IntentUtils.getDialIntent. Nothing is shown when there is no
     * order, no merchant or no phone.
     */
    private fun showCallDlg() {
        viewModel.orderResult.value?.merchantInfo?.let { merchant ->
            merchant.phone?.let { phone ->
                AlertDialog.Builder(_mActivity)
                    .setTitle("呼叫").setMessage(phone)
                    .setCancelable(false)
                    .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, which: Int) {
                            di.dismiss()
                        }
                    })
                    .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, which: Int) {
                            startActivity(IntentUtils.getDialIntent(phone))
                            di.dismiss()
                        }

                    })
                    .show()
            }
        }
    }

    /**
     * Set to true in onFragmentResult after a successful pay or coupon-use return.
     */
    private var showSuccessDialog = false

    /**
     * Builds the share title from the pieces "门店价", the original price, "元，现", the current price,
     * "元拼" and the goods name. The current price is groupPrice when supportGroup is 1, otherwise
     * singlePrice. Any missing price becomes 0.0 and a missing name becomes empty.
     */
    private fun shareToGetUser() {
        viewModel.orderResult.value?.let { order ->
            shareModel.show(
                ShareWeiXinModel.ShareData(
                    title = "门店价${MoneyTextUtil.getNoZeroText(order.goodsInfo?.originalPrice ?: 0.0)}元，现${MoneyTextUtil.getNoZeroText(
                        if (order.goodsInfo?.supportGroup == 1) order.goodsInfo?.groupPrice ?: 0.0 else order.goodsInfo?.singlePrice ?: 0.0
                    )}元拼${order.goodsInfo?.goodsName ?: ""}",
                    groupId = order.groupInfo?.groupId,
                    goodsId = order.goodsInfo?.goodsId,
                    userId = OrderInfoRepository.getUserId(),
                    imageUrl = order.goodsInfo?.url
            ))
        }
    }

    /**
     * Deletion runs only after confirmation. The deleteOrderResult observer in initView then pops
     * this fragment, and the negative button just cancels the dialog.
     */
    private fun deleteOrder() {
        AlertDialog.Builder(_mActivity)
            .setTitle("确定删除订单？")
            .setMessage("订单一旦删除，将无法恢复展示")
            .setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    waitDialog = di
                    viewModel.deleteOrder()
                }
            })
            .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    di.cancel()
                }
            })
            .show()
    }

    /**
     * Does nothing until the order is loaded. On confirm it requests status 3, the value
     * refreshOrderUI draws as cancelled, and the updateOrderResult observer then reloads the
     * order.
     */
    private fun cancelOrder() {
        viewModel.orderResult.value?.let {
            when (it.getOrderStatus()) {
                else -> {}
            }
            AlertDialog.Builder(_mActivity)
                .setTitle("确定取消订单？")
                .setMessage("订单一旦取消，无法恢复。如果有使用红包，将原路返还")
                .setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, which: Int) {
                        waitDialog = di
                        viewModel.updateOrderStatus(3, null)
                    }
                })
                .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, which: Int) {
                        di.cancel()
                    }
                })
                .show()
        }
    }

    /**
     * Runs on every order emission, so each status branch sets the visibility of the need-number
     * text, the countdown and the member list itself instead of relying on earlier state. Statuses
     * 4 and 5 keep the default R.drawable.qian icon, and unknown statuses set resource 0.
     */
    @SuppressLint("SetTextI18n")
    private fun refreshOrderUI(orderDetail: Order, view: View) {
        // The row is picked by getOrderStatus(). Indices 0 to 3 are read, so each row needs at
        // least four strings: state text, main button, delete button and goods button.
        val infoList = Order.ORDER_DETAIL_STATUS_DATA[orderDetail.getOrderStatus()]
            // 订单状态
            view.findViewById<TextView>(R.id.tv_order_state).text = infoList[0]
            view.findViewById<Button>(R.id.bt_order_control).text = infoList[1]
            view.findViewById<Button>(R.id.bt_delete_order).text = infoList[2]
            // An empty third label hides the delete button for that status.
            view.findViewById<Button>(R.id.bt_delete_order).visibility = if (view.findViewById<Button>(R.id.bt_delete_order).text.isEmpty()) View.GONE else View.VISIBLE
            view.findViewById<Button>(R.id.bt_goods_control).text = infoList[3]
            // The invite-reward icon shows only when inviteRewardAmount is above 0 and the status
            // is 2.
            view.findViewById<ImageView>(R.id.iv_prize_money).visibility = if ((orderDetail.goodsInfo?.inviteRewardAmount ?: 0.0) > 0 && orderDetail.getOrderStatus() == 2) View.VISIBLE else View.GONE
            if (infoList[1] == "去付款") {
                // The payment amount is appended here, which is why clickControlView also matches
                // labels that merely contain "去付款".
                view.findViewById<Button>(R.id.bt_order_control).text = infoList[1] + MoneyTextUtil.getMoneyText(orderDetail.paymentAmount)
            }
            // Both countdown views are cancelled before the status branch. Only branches 0 and 6
            // start one again, so a countdown for an old status is not left running.
            view.findViewById<CountDownTextView>(R.id.tv_order_notice).cancel()
            view.findViewById<CountDownTextView>(R.id.tv_order_time_data).cancel()
            // Reset on every repaint. Status 0, and status 3 with cancelStatus above 0, overwrite
            // it with "待付款".
            view.findViewById<TextView>(R.id.tv_price_state).text = "实付"
            // data becomes the notice text at the end of the method. resId is the state icon,
            // defaulting to R.drawable.qian.
            var data = ""
            var resId = R.drawable.qian
            when (orderDetail.getOrderStatus()) {
            // 待消费
                1 -> {
                    resId = R.drawable.daishiyong
                    view.findViewById<CountDownTextView>(R.id.tv_order_time_data).visibility = View.GONE
                    view.findViewById<RecyclerView>(R.id.rv_order_user_list).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.tv_order_need_number).visibility = View.VISIBLE
                    setOrderSuccessTime(orderDetail, view.findViewById(R.id.tv_order_need_number))
                    // The validity range comes from the goods begin and end times in yyyy/MM/dd
                    // format. A missing time is formatted from 0 millis.
                    data = "使用有效期：\n${TimeUtils.millis2String(orderDetail.goodsInfo?.beginTime ?: 0, "yyyy/MM/dd")}至${TimeUtils.millis2String(orderDetail.goodsInfo?.endTime ?: 0, "yyyy/MM/dd")}"
                }
            // 已完成
                2 -> {
                    resId = R.drawable.chenggong
                    view.findViewById<CountDownTextView>(R.id.tv_order_time_data).visibility = View.GONE
                    view.findViewById<RecyclerView>(R.id.rv_order_user_list).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.tv_order_need_number).visibility = View.VISIBLE
                    setOrderSuccessTime(orderDetail, view.findViewById(R.id.tv_order_need_number))
                    data = "您已成功到店使用该订单\n感谢您的支持！"
                }
            // 已取消
                3 -> {
                    resId = R.drawable.ddyqx
                    data = "您已成功取消该订单"
                    // cancelStatus 2 picks the timeout message. Any cancelStatus above 0 also
                    // relabels the price as "待付款".
                    if (orderDetail.cancelStatus == 2) data = "超时未付款，已自动取消该订单"
                    view.findViewById<TextView>(R.id.tv_order_need_number).visibility = View.GONE
                    view.findViewById<CountDownTextView>(R.id.tv_order_time_data).visibility = View.GONE
                    view.findViewById<RecyclerView>(R.id.rv_order_user_list).visibility = View.GONE
                    if (orderDetail.cancelStatus > 0) {
                        view.findViewById<TextView>(R.id.tv_price_state).text = "待付款"
                    }
                }
            // 退款中
                5 -> {
                    // Like status 4 below, keeps the default icon and shows the member list.
                    data = "您的订单正在退款中"
                    view.findViewById<TextView>(R.id.tv_order_need_number).visibility = View.GONE
                    view.findViewById<CountDownTextView>(R.id.tv_order_time_data).visibility = View.GONE
                    view.findViewById<RecyclerView>(R.id.rv_order_user_list).visibility = View.VISIBLE
                }
                4 -> {
                    data = "您的订单已退款成功"
                    view.findViewById<TextView>(R.id.tv_order_need_number).visibility = View.GONE
                    view.findViewById<CountDownTextView>(R.id.tv_order_time_data).visibility = View.GONE
                    view.findViewById<RecyclerView>(R.id.rv_order_user_list).visibility = View.VISIBLE
                }
            // 待付款
                0 -> {
                    resId = R.drawable.daifukuan
                    // Used as a suffix: it is stored in the notice view's tag and appended after
                    // the remaining time on each tick.
                    data = "后将自动取消订单"
                    // The timer object is created only once per view and reused on later repaints.
                    // Each repaint sets millisInFuture to the fresh leftTime before start.
                    if (view.findViewById<CountDownTextView>(R.id.tv_order_notice).timer == null) {
                        view.findViewById<CountDownTextView>(R.id.tv_order_notice).timer = object : CountDownTextView.MCountDownTimer(orderDetail.leftTime, 1000) {
                            override fun onTick(v: TextView, millisUntilFinished: Long) {
                                // Shows the remaining time as HH:mm:ss followed by the tag. For
                                // example, leftTime 900000 shows about "00:15:00后将自动取消订单".
                                v.text = "${MineTimeUtils.getCountDownTimeString(millisUntilFinished, "HH:mm:ss")}${v.tag}"
                            }

                            override fun onFinish(v: TextView) {
                                v.text = "订单已超时自动取消"
                            }

                            override fun timeOver(v: TextView) {
                                // When the countdown reports timeOver, the order is fetched again
                                // by its argument number so the server's new status replaces this
                                // view.
                                viewModel.requestOrderDetail(arguments?.getString("orderNo") ?: "")
                            }
                        }
                    }
                    view.findViewById<CountDownTextView>(R.id.tv_order_notice).tag = data
                    view.findViewById<CountDownTextView>(R.id.tv_order_notice).millisInFuture = orderDetail.leftTime
                    view.findViewById<CountDownTextView>(R.id.tv_order_notice).start()
                    view.findViewById<TextView>(R.id.tv_price_state).text = "待付款"
                    view.findViewById<TextView>(R.id.tv_order_need_number).visibility = View.GONE
                    view.findViewById<CountDownTextView>(R.id.tv_order_time_data).visibility = View.GONE
                    view.findViewById<RecyclerView>(R.id.rv_order_user_list).visibility = View.GONE
                }
            // 拼团中
                6 -> {
                    resId = R.drawable.daifengxiang
                    view.findViewById<TextView>(R.id.tv_order_need_number).visibility = View.VISIBLE
                    view.findViewById<CountDownTextView>(R.id.tv_order_time_data).visibility = View.VISIBLE
                    view.findViewById<RecyclerView>(R.id.rv_order_user_list).visibility = View.VISIBLE
                    if (orderDetail.groupInfo != null) {
                        // Members still needed = groupNum minus the number of userGroupInfos. For
                        // example, groupNum 3 with 1 member gives 2, and a null member list counts
                        // as 0.
                        view.findViewById<TextView>(R.id.tv_order_need_number).text = getString(R.string.group_need_number, orderDetail.groupInfo!!.groupNum - (orderDetail.groupInfo!!.userGroupInfos?.size ?: 0))

                        //倒计时
                        if (view.findViewById<CountDownTextView>(R.id.tv_order_time_data).timer == null) {
                            view.findViewById<CountDownTextView>(R.id.tv_order_time_data).timer = object : CountDownTextView.MCountDownTimer(orderDetail.leftTime, 1000) {
                                override fun onTick(v: TextView, millisUntilFinished: Long) {
                                    v.text = "剩余：${MineTimeUtils.getCountDownTimeString(millisUntilFinished, "HH : mm : ss")}"
                                }

                                override fun onFinish(v: TextView) {
                                    v.text = "订单已超时自动取消"
                                }

                                override fun timeOver(v: TextView) {
                                    viewModel.requestOrderDetail(arguments?.getString("orderNo") ?: "")
                                }
                            }
                        }
                        // The group countdown runs only when groupInfo exists. Otherwise the
                        // countdown view is visible but not restarted.
                        view.findViewById<CountDownTextView>(R.id.tv_order_time_data).millisInFuture = orderDetail.leftTime
                        view.findViewById<CountDownTextView>(R.id.tv_order_time_data).start()
                    }
                    data = "拼单还未成功赶快去分享吧~"
                }
                7 -> {
                    data = "您的拼单已超时\n平台已自动为您申请退款"
                    view.findViewById<CountDownTextView>(R.id.tv_order_time_data).visibility = View.GONE
                    view.findViewById<TextView>(R.id.tv_order_need_number).visibility = View.VISIBLE
                    view.findViewById<RecyclerView>(R.id.rv_order_user_list).visibility = View.VISIBLE
                    // Fixed text instead of the elapsed group time used by statuses 1, 2, 8 and 9.
                    view.findViewById<TextView>(R.id.tv_order_need_number).text = "拼单已超过24小时未成功"
                }
                8 -> {
                    data = "您的拼单已过期\n平台已自动为您申请退款"
                    view.findViewById<CountDownTextView>(R.id.tv_order_time_data).visibility = View.GONE
                    view.findViewById<TextView>(R.id.tv_order_need_number).visibility = View.VISIBLE
                    view.findViewById<RecyclerView>(R.id.rv_order_user_list).visibility = View.VISIBLE
                    setOrderSuccessTime(orderDetail, view.findViewById(R.id.tv_order_need_number))
                }
                9 -> {
                    data = "您已成功取消该订单\n平台已自动为您申请退款"
                    view.findViewById<CountDownTextView>(R.id.tv_order_time_data).visibility = View.GONE
                    view.findViewById<TextView>(R.id.tv_order_need_number).visibility = View.VISIBLE
                    view.findViewById<RecyclerView>(R.id.rv_order_user_list).visibility = View.VISIBLE
                    setOrderSuccessTime(orderDetail, view.findViewById(R.id.tv_order_need_number))
                }
                else -> resId = 0
            }
            view.findViewById<ImageView>(R.id.iv_order_state).setImageResource(resId)
            // Set after the status-0 countdown has started, so this text shows until the first
            // tick replaces it.
            view.findViewById<CountDownTextView>(R.id.tv_order_notice).text = data
            // The member list is filled only for statuses that left it visible. setOrderUserList
            // may hide it again when there are no members.
            if (view.findViewById<RecyclerView>(R.id.rv_order_user_list).visibility == View.VISIBLE) setOrderUserList(orderDetail, view.findViewById<RecyclerView>(R.id.rv_order_user_list))
            view.findViewById<TextView>(R.id.tv_store_name).text = orderDetail.merchantInfo?.name ?: ""
            orderDetail.goodsInfo?.let { goodsInfo ->
                view.findViewById<TextView>(R.id.tv_order_name).text = goodsInfo.goodsName
                view.findViewById<TextView>(R.id.tv_order_goods_number).text = "数量：${orderDetail.buyCount}"
                // Unit price = totalAmount / buyCount. For example, a total of 60.0 for 3 items
                // shows 20.0.
                view.findViewById<TextView>(R.id.tv_order_price).text = "单价：${MoneyTextUtil.getMoneyText(orderDetail.totalAmount / orderDetail.buyCount)}"
                GlideApp.with(_mActivity).load(goodsInfo.url).simpleOptions().into(view.findViewById(R.id.iv_order_icon))
            }
            // 总价格
            view.findViewById<TextView>(R.id.tv_total_price).text = MoneyTextUtil.getMoneyText(orderDetail.totalAmount)
            view.findViewById<TextView>(R.id.tv_real_price).text = MoneyTextUtil.getMoneyText(orderDetail.paymentAmount)
            // The red-packet amount is shown as a minus. Its row is hidden unless the amount is
            // above 0.
            view.findViewById<TextView>(R.id.tv_red_price).text = "-" + MoneyTextUtil.getMoneyText(orderDetail.redPacketAmount)
        view.findViewById<LinearLayout>(R.id.ll_order_red_packet).visibility = if (orderDetail.redPacketAmount > 0) View.VISIBLE else View.GONE
            view.findViewById<TextView>(R.id.tv_order_number).text = getString(R.string.order_number_text, orderDetail.orderNo ?: "")
            view.findViewById<TextView>(R.id.tv_order_link_phone).text = getString(R.string.order_link_phone_text, orderDetail.phone ?: "")
            view.findViewById<TextView>(R.id.tv_order_create_time).text = getString(R.string.order_create_time_text, TimeUtils.millis2String(orderDetail.createTime, "yyyy年MM月dd日  HH:mm"))
        // This checks the raw status field, not getOrderStatus(). Each repaint with status 2 calls
        // checkRedShare again, and each valid result opens ShareRedPopup through the observer in
        // initView.
        if (orderDetail.status == 2) viewModel.checkRedShare(arguments?.getString("orderNo") ?: "")
    }

    private fun showShareDialog() {
        // The popup is built from the layout pop_order_success. The share button is looked up
        // inside it, and the click listener is attached only if the button is found.
        val popUp = AlertDialog.Builder(_mActivity).setView(R.layout.pop_order_success).show()
        popUp?.findViewById<View>(R.id.bt_share_red_packet)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                popUp.dismiss()
                // Only a successful share shows a toast. Cancel, error and start are ignored.
                ShareModel(object : UMShareListener {
                    override fun onResult(platform: SHARE_MEDIA?) {
                        ToastUtils.showShortToast("分享成功")
                    }

                    override fun onCancel(platform: SHARE_MEDIA?) {
                    }

                    override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
                    }

                    override fun onStart(platform: SHARE_MEDIA?) {
                    }

                }, _mActivity as BaseActivity, object : ShareModel.ShareSponsor {
                    // Filled when ShareModel asks for it, copying the title, icon, url and
                    // description from the current red-share info. With no info, a default
                    // ShareData is returned.
                    override fun shareData(): ShareModel.ShareData {
                        val shareData = ShareModel.ShareData()
                        viewModel.redShareInfo.value?.let {
                            shareData.title = it.shareUrlTitle
                            shareData.imgUrl = it.shareUrlicon
                            shareData.url = it.shareUrl
                            shareData.description = it.shareUrlContent
                        }
                        return shareData
                    }
                }).show()
            }

        })
    }

    /**
     * Without a group the text is "支付成功". With a group it shows the time from group creation to
     * completion.
     */
    @SuppressLint("SetTextI18n")
    private fun setOrderSuccessTime(order: Order, view: TextView) {
        if (order.groupInfo == null) view.text = "支付成功"
        order.groupInfo?.let { group ->
            view.text = "拼单成功    共用时" +
            if (group.completeTime < group.createTime + 60000) "00小时01分"
            else MineTimeUtils.getCountDownTimeString(group.completeTime - group.createTime, "HH小时mm分")
        }
    }

    /**
     * The list is hidden when there is no group or its member list is empty. A group whose
     * userGroupInfos is null fails the isEmpty() == true check, so it is still passed to the
     * adapter.
     */
    private fun setOrderUserList(order: Order, view: RecyclerView) {
        if (order.groupInfo == null || order.groupInfo?.userGroupInfos?.isEmpty() == true) {
            view.visibility = View.GONE
        } else {
            order.groupInfo?.let { group ->
                adapter.setNewData(group)
            }
        }
    }

    companion object {
        /**
         * Request code 10 for the pay and coupon fragments. The setter is private, so only this
         * class can change it.
         */
        var USE_ORDER = 10
            private set
        @JvmStatic
        fun newInstance(orderNo: String?) = OrderDetailFragment().apply {
            arguments = Bundle().apply {
                putString("orderNo", orderNo ?: "")
            }
        }
    }

}
