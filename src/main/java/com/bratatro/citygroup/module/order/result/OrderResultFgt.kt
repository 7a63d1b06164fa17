/*
 * Shows the outcome of a paid order: a header with a result title, a tip, a group-member avatar
 * strip and one action button, above a paged list of recommended goods. The order is requested
 * once from initView. Its observer picks the header texts, asks for recommendations from the
 * order's merchant, and may request the order's code. Once a code arrives it is drawn as a QR
 * image and a Handler polls about every 6 seconds until the code is reported as used. After that,
 * the fragment returns RESULT_OK and asks whether a red-packet share should be shown.
 */
package com.bratatro.citygroup.module.order.result

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.bratatro.citygroup.R
import com.bratatro.citygroup.adapter.GoodsApt
import com.bratatro.citygroup.adapter.OrderGroupUserApt
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.module.goods.detail.GoodsDetailFgt
import com.bratatro.citygroup.module.order.ShareRedPopup
import com.bratatro.citygroup.module.order.detail.OrderDetailFragment
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.bratatro.citygroup.utilitie.share.ShareWeiXinModel
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil.getNoZeroText
import com.github.carecluse.superutil.CacheDiskUtils
import com.github.carecluse.superutil.ConvertUtils
import com.github.carecluse.superutil.ToastUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.king.zxing.util.CodeUtils
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * Expects ARGS_ORDER_NO in its arguments (see newInstance); without it, every request is sent with
 * an empty order number.
 */
class OrderResultFgt : BaseFragment() {
    private var orderNo: String? = null
    private lateinit var header: View

    /**
     * Scoped to this fragment, so all observers registered in requestListeners read the same
     * LiveData instances.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(OrderResultViewModel::class.java) }

    private val shareModel by lazy {
        ShareWeiXinModel(object : UMShareListener {
            override fun onResult(platform: SHARE_MEDIA?) {
            }

            override fun onCancel(platform: SHARE_MEDIA?) {
            }

            override fun onStart(platform: SHARE_MEDIA?) {

            }

            override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {

            }

        }, _mActivity as BaseActivity)
    }
    private val adapter by lazy {
        GoodsApt(R.layout.item_goods, false, false)
    }

    private val avatarAdapter by lazy { OrderGroupUserApt() }

    private val handler by lazy { Handler() }

    private var visiblePop = false
    /**
     * One polling step. It does nothing once the lifecycle is DESTROYED, so a callback posted
     * before the fragment died sends no request. Otherwise it asks the view model for the code's
     * current status, which arrives through checkCodeResult.
     */
    private val runnable = Runnable {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED)
            return@Runnable
        viewModel.requestOrderCodeResult(orderNo ?: "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            orderNo = bundle.getString(ARGS_ORDER_NO)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,

        container: ViewGroup?,

        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fgt_order_result, container, false)
    }

    override fun initView(view: View) {
        initToolbar("订单结果")
        // Inflated with the refresh layout as parent only for layout params (attach is false); it
        // is added to the list later through adapter.setHeaderView.
        header = layoutInflater.inflate(
            R.layout.header_order_result,
            view.findViewById(R.id.refresh_layout),
            false
        )
        // The button's tag holds the mode set by the order observer. Tag 1 replaces this screen
        // with the order detail, and any other value, including the initial null, starts the share
        // flow.
        header.findViewById<Button>(R.id.btn_result)?.setOnClickListener {
            if (it.tag == 1) {
                startWithPop(OrderDetailFragment.newInstance(orderNo))
            } else {
                shareToGetUser()
            }
        }

        header.findViewById<RecyclerView>(R.id.rv_user_avatar).apply {
            layoutManager = LinearLayoutManager(_mActivity, RecyclerView.HORIZONTAL, false)
        }
        avatarAdapter.bindToRecyclerView(header.findViewById(R.id.rv_user_avatar))

        // The header must be set before the adapter is bound, so that it appears as the list's
        // first row above the goods items.
        adapter.setHeaderView(header)
        adapter.bindToRecyclerView(view.findViewById(R.id.recycler_view))
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            viewModel.requestLoadMore()
        }, view.findViewById(R.id.recycler_view))
        // Positions come from adapter.data, which skips the header row, so position 0 is the first
        // goods item.
        adapter.onItemClickListener =
                BaseQuickAdapter.OnItemClickListener { _, _, position ->
                    val goodsId = adapter.data[position].goodsId
                    startFragment(GoodsDetailFgt.newInstance(goodsId!!))
                }
        view.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.setOnRefreshListener {
            viewModel.refresh()
        }

        requestListeners()

        // The only starting request: the order observer chains the recommendation and order-code
        // requests from its result.
        viewModel.requestOrderDetail(orderNo ?: "")
    }

    @SuppressLint("SetTextI18n")
    private fun requestListeners() {
        viewModel.refreshState.observe(this, Observer {
            if (it == null) return@Observer
            // The spinner shows only while the status is REFRESH; any other status, including
            // failures not matched below, hides it.
            view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing =
                    it == Status.REFRESH
            when (it) {
                Status.REFRESH_SUCCESS -> {
                    adapter.setWaitRefresh(true)
                }
                Status.LOAD_MORE_SUCCESS -> {
                    adapter.loadMoreComplete()
                }
                Status.LOAD_MORE_END -> {
                    adapter.loadMoreEnd()
                }
                Status.LOAD_MORE_FAILED -> {
                    adapter.loadMoreFail()
                }
                else -> {
                }
            }
        })

        // Each emitted list goes through addNewData, so the adapter decides whether it replaces or
        // extends the current goods.
        viewModel.goods.observe(this, Observer { list ->
            list?.let {
                adapter.addNewData(it)
            }
        })

        viewModel.orderStatus.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })

        viewModel.order.observe(this, Observer {
            if (it == null) return@Observer
            // Recommendations are loaded for the order's merchant every time the order is emitted.
            viewModel.requestRecommend(it.merchantInfo!!.merchantId)
            val orderGroup = it.groupInfo
            // The avatar strip becomes visible only when the group has at least one member;
            // otherwise it keeps its layout visibility.
            if (it.groupInfo?.userGroupInfos?.isNotEmpty() == true) {
                header.findViewById<RecyclerView>(R.id.rv_user_avatar).apply {
                    visibility = View.VISIBLE
                    avatarAdapter.setNewData(orderGroup!!)
                }
            }
            when {
                // No group info means a normal order. The button gets tag 1 for order detail, and
                // the code request starts the QR and polling flow.
                orderGroup == null -> {
                    header.findViewById<TextView>(R.id.tv_result).text = "支付成功"
                    header.findViewById<TextView>(R.id.tv_success_tip).text =
                            "商家正在积极备货，期待您尽早到店使用该订单"
                    header.findViewById<Button>(R.id.btn_result).text = "查看订单详情"
                    header.findViewById<Button>(R.id.btn_result).tag = 1
                    viewModel.requestOrderCode(it.orderNo ?: "")
                }
                // Group status 1 is handled like a normal paid order: group success title, detail
                // button and code request.
                orderGroup.status == 1 -> {
                    header.findViewById<TextView>(R.id.tv_result).text = "拼单成功"
                    header.findViewById<TextView>(R.id.tv_success_tip).text = "商家正在积极备货，期待您尽早到店使用该订单"
                    header.findViewById<Button>(R.id.btn_result).text = "查看订单详情"
                    header.findViewById<Button>(R.id.btn_result).tag = 1
                    viewModel.requestOrderCode(it.orderNo ?: "")
                }
                else -> {
                    // Any other group status keeps the group open. The button gets tag 0 for
                    // sharing, and the tip depends on whether the cached user owns the group.
                    val user = CacheDiskUtils.getInstance().getParcelable("user_info", User.CREATOR)
                    header.findViewById<Button>(R.id.btn_result).text = "邀请好友拼单"
                    header.findViewById<Button>(R.id.btn_result).tag = 0
                    header.findViewById<TextView>(R.id.tv_result).text = "支付成功"
                    // The joined-member tip is chosen when the group has more than one slot and
                    // either no user is cached or the cached user is not the first entry. Example:
                    // groupNum 3, cached userId 7, first member userId 9 gives the joined tip. If
                    // groupNum is 1 or less, the owner tip is always used.
                    if (orderGroup.groupNum > 1) {
                        if (user == null) {
                            header.findViewById<TextView>(R.id.tv_success_tip).text =
                                    "恭喜您成功加入该团，赶快邀请好友一起拼单吧"
                            return@Observer
                        }
                        val userID = user.userId
                        // The first userGroupInfos entry is taken as the group owner; an empty or
                        // null list gives null, which never equals the user's id.
                        val ownerId = orderGroup.userGroupInfos?.getOrNull(0)?.userId
                        if (userID != ownerId) {
                            header.findViewById<TextView>(R.id.tv_success_tip).text =
                                    "恭喜您成功加入该团，赶快邀请好友一起拼单吧"
                            return@Observer
                        }
                    }
                    header.findViewById<TextView>(R.id.tv_success_tip).text =
                            "恭喜您成为拼主，赶快邀请好友一起拼单吧"
                }
            }
        })

        // Runs only while the view exists. It hides the tip and the goods info and shows the code
        // block, then schedules the first poll.
        viewModel.orderCodeResult.observe(this, Observer {

            if (it != null&&getView()!=null) {
                getView()!!.findViewById<TextView>(R.id.tv_success_tip).visibility = View.GONE
                getView()!!.findViewById<RelativeLayout>(R.id.rl_goods_info).visibility = View.GONE
                getView()!!.findViewById<View>(R.id.v_code_layout).visibility = View.VISIBLE
                // The QR code is 180dp square with the highest error-correction level and no
                // quiet-zone margin.
                val bitmap = CodeUtils.createBarCode(
                    it.qrCode,
                    BarcodeFormat.QR_CODE,
                    ConvertUtils.dp2px(180f),
                    ConvertUtils.dp2px(180f),
                    HashMap<EncodeHintType, Any>().apply {
                        this[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
                        this[EncodeHintType.MARGIN] = 0
                    })
                GlideApp.with(_mActivity).load(bitmap).simpleOptions()
                    .into(getView()!!.findViewById<ImageView>(R.id.iv_code))
                getView()!!.findViewById<TextView>(R.id.tv_code_password).text= "券码:${it.qrCode}"
                // Starts the polling loop. Each later poll is re-posted by the checkCodeResult or
                // failure observers, not here.
                handler.postDelayed(runnable, REQUEST_MILLIS)
            }
        })

        viewModel.orderCodeNetworkState.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })

        // Any result other than 1, including null, schedules another poll. A result of 1 shows a
        // toast, sets RESULT_OK, removes pending polls and asks for red-share info.
        viewModel.checkCodeResult.observe(this, Observer { checkResult ->
            if (checkResult == null || checkResult != 1)
                handler.postDelayed(runnable, REQUEST_MILLIS)
            else {
                ToastUtils.showShortToast("使用成功")
                setFragmentResult(Activity.RESULT_OK, null)
                handler.removeCallbacks(runnable)
                viewModel.checkRedShare(orderNo ?: "")
            }
        })

        // A failed status check schedules a retry as well, so polling goes on through network
        // errors while the error is reported.
        viewModel.checkCodeResultNetworkState.observe(this, Observer {
            if (it?.status == Status.FAILED)
                handler.postDelayed(runnable, REQUEST_MILLIS)
            NetworkError.error(_mActivity, it?.throwable)
        })

        // A popup is shown only when share info is present; null emissions are ignored.
        viewModel.redShareInfo.observe(this, Observer { redShareInfo ->
            redShareInfo?.let {
                ShareRedPopup.show(this, it)
            }
        })

    }

    /**
     * 分享订单商品，邀请好友拼单
     */
    private fun shareToGetUser() {
        // Does nothing until the order has loaded.
        viewModel.order.value?.let {
            shareModel.show(
                ShareWeiXinModel.ShareData().apply {
                    // The title uses the goods' original price, followed by the group price when
                    // supportGroup is 1 and otherwise the single price, defaulting to 0.0.
                    // getNoZeroText formats both numbers.
                    title =
                        "门店价${getNoZeroText(it.goodsInfo?.originalPrice ?: 0.0)}元，现${getNoZeroText(if (it.goodsInfo?.supportGroup == 1) it.goodsInfo!!.groupPrice else it.goodsInfo?.singlePrice ?: 0.0)}元拼${it.goodsInfo?.goodsName ?: ""}"
                    groupId = it.groupInfo?.groupId
                    goodsId = it.goodsInfo?.goodsId
                    userId = MineRepository.getUserId()
                    imageUrl = it.goodsInfo?.url
                })
        }
    }

    companion object {
        const val ARGS_ORDER_NO = "order_no"

        /**
         * Delay in milliseconds between polls of the code status.
         */
        private var REQUEST_MILLIS = 6000L

        /**
         * Use this factory so the order number is present in the arguments that onCreate reads.
         */
        @JvmStatic
        fun newInstance(orderNo: String) = OrderResultFgt().apply {
            arguments = Bundle().apply {
                putString(ARGS_ORDER_NO, orderNo)
            }
        }
    }
}
