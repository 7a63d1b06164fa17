/*
 * Shows a checkout screen for one goods item bought singly or as a group, applies a red packet
 * discount, and submits the order. The caller builds the fragment with newInstance; onCreate reads
 * those arguments back, and initView wires the submit button and the ViewModel observers. Each
 * time the fragment becomes visible it asks for a recommended red packet, and that observer fills
 * in the whole screen. Tapping the red packet row loads the available packets into a bottom sheet.
 * urpPrice and redpacketId hold the chosen discount and are read both by updatePrice and by the
 * order request built in onClick.
 */
package com.bratatro.citygroup.module.order.submit

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.data.model.Merchant
import com.bratatro.citygroup.data.model.RedPacket
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.data.remote.CreateOrderRequest
import com.bratatro.citygroup.module.mine.login.LoginActivity
import com.bratatro.citygroup.module.mine.redpacket.RedPacketApt
import com.bratatro.citygroup.module.order.pay.OnlinePayFgt
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.github.carecluse.superutil.CacheDoubleUtils
import com.github.carecluse.superutil.ToastUtils

class SubmitOrderFgt : BaseFragment(), View.OnClickListener {

    override fun initView(view: View) {
        initToolbar("提交订单")
        // Submit clicks are routed to onClick. Observers are registered here, once the view
        // exists, with the fragment as lifecycle owner.
        view.findViewById<TextView>(R.id.tv_submit)?.setOnClickListener(this)
        registListeners()
    }

    /**
     * Obtained through ViewModelProviders.of(this), so the ViewModel is scoped to this fragment.
     */
    private val viewModel: SubmitOrderViewModel by lazy {
        ViewModelProviders.of(this).get(SubmitOrderViewModel::class.java)
    }

    /**
     * The discount amount. null means no packet has been settled yet, and 0.0 means the user chose
     * none. Both subtract as 0 in updatePrice and onClick, but only a non-null value rewrites the
     * red packet label.
     */
    var urpPrice: Double? = null

    /**
     * Sent as paperId on submit. It stays null when no packet applies or the footer button was
     * used.
     */
    var redpacketId: Int? = null

    private var goods: Goods? = null
    private var merchant: Merchant? = null
    private var isGroup = false
    private var groupId: Int? = null
    private var buyCount = 1

    companion object {
        const val ARGS_GOODS = "goods"
        const val ARGS_MERCHANT = "merchant"
        const val ARGS_IS_GROUP = "is_group"
        const val ARGS_GROUP_ID = "group_id"
        const val ARGS_BUY_COUNT = "buy_count"

        @JvmStatic
        fun newInstance(
            isGroup: Boolean,
            groupId: Int?,
            goods: Goods,
            merchant: Merchant,
            buyCount: Int
        ): SubmitOrderFgt {
            val fgt = SubmitOrderFgt()
            val args = Bundle().apply {
                putBoolean(ARGS_IS_GROUP, isGroup)
                putParcelable(ARGS_GOODS, goods)
                putParcelable(ARGS_MERCHANT, merchant)
                // groupId is stored only when non-null. onCreate reads it with getInt, so a
                // missing key comes back as 0, and onClick treats 0 the same as null.
                if (groupId != null) putInt(ARGS_GROUP_ID, groupId)
                putInt(ARGS_BUY_COUNT, buyCount)
            }
            fgt.arguments = args
            return fgt
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            goods = args.getParcelable(ARGS_GOODS)
            merchant = args.getParcelable(ARGS_MERCHANT)
            isGroup = args.getBoolean(ARGS_IS_GROUP)
            // getInt never yields null, so an absent group id turns groupId from null into 0 here.
            groupId = args.getInt(ARGS_GROUP_ID)
            buyCount = args.getInt(ARGS_BUY_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fgt_submit_order, container, false)

    /**
     * The recommendation is requested again on every visibility, and its result overwrites
     * urpPrice and redpacketId, so a packet picked by hand is replaced. For example, buyCount 2
     * with a groupPrice of 30.0 sends amountNoRedPaper 60.0. A null goodsId or merchantId throws
     * here.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        goods?.let {
            viewModel.getRecommendRedPacket(
                goodsId = it.goodsId!!,
                merchantId = it.merchantId!!,
                amountNoRedPaper = buyCount * if (isGroup) it.groupPrice else it.singlePrice
            )
        }
    }

    private fun registListeners() {
        val owner = this
        // Request status for order creation is handed to NetworkError.statusWithProgress along
        // with the host activity.
        viewModel.createStatus.observe(owner, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })

        // Opens the payment screen only when the response and its orderNo are both non-null.
        viewModel.create.observe(owner, Observer {
            if (it != null) it.orderNo?.let {
                start(OnlinePayFgt.newInstance(it))
            }
        })

        viewModel.recommendRedPacketStatus.observe(owner, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })

        // updateUI runs only from this observer, so goods details and totals appear once the
        // recommendation arrives. The row is clickable only when a packet can be used, and that is
        // the only path to the tv_red_packet case in onClick.
        viewModel.recommendRedPacket.observe(owner, Observer {
            if (it != null && it.canUseRedPaper) {
                // Falls back to 0.0 when canUseRedPaper is true but no redPaper object is present.
                urpPrice = it.redPaper?.urpPrice ?: 0.0
                redpacketId = it.redPaper?.paperId
                view?.findViewById<TextView>(R.id.tv_red_packet)?.text =
                    MoneyTextUtil.getMoneyText(urpPrice!!)
                view?.findViewById<TextView>(R.id.tv_red_packet)
                    ?.setTextColor(ContextCompat.getColor(_mActivity, R.color.black_23))
                view?.findViewById<TextView>(R.id.tv_red_packet)?.setOnClickListener(this)
            } else {
                // Only the label, its colour and its click listener change here. urpPrice and
                // redpacketId keep whatever values they held before.
                view?.findViewById<TextView>(R.id.tv_red_packet)?.text = "暂无可用红包"
                view?.findViewById<TextView>(R.id.tv_red_packet)
                    ?.setTextColor(ContextCompat.getColor(_mActivity, R.color.black_b3))
                view?.findViewById<TextView>(R.id.tv_red_packet)?.setOnClickListener(null)
            }

            updateUI()
        })

        //可用红包列表
        viewModel.availableRedPagerStatus.observe(owner, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })
        // An empty or null list shows nothing, not even the dialog.
        viewModel.availableRedPager.observe(owner, Observer {
            if (it != null && it.isNotEmpty()) {
                showRedpacketDlg(it)
            }
        })
    }

    /**
     * Does nothing while the fragment has no view. Otherwise it fills the goods fields and then
     * defers the money totals to updatePrice.
     */
    private fun updateUI() {
        view?.let { view ->
            view.findViewById<ImageView>(R.id.iv_group_cover)
                ?.let { cover ->
                    GlideApp.with(_mActivity)
                        .load(goods?.imgs?.getOrNull(0)?.url ?: "")
                        .simpleOptions()
                        .into(cover)
                }
            view.findViewById<TextView>(R.id.tv_group_name)?.let {
                it.text = goods?.name
            }
            view.findViewById<TextView>(R.id.tv_original_price)?.let {
                it.text = MoneyTextUtil.getMoneyText(goods?.originalPrice ?: 0.0)
            }
            // Draws the original price with a strike-through to set it apart from the current
            // price.
            view.findViewById<TextView>(R.id.tv_original_price)
                ?.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
            view.findViewById<TextView>(R.id.tv_current_price)?.let {
                it.text = MoneyTextUtil.getMoneyText(
                    if (isGroup) {
                        goods?.groupPrice ?: 0.0
                    } else {
                        goods?.singlePrice ?: 0.0
                    }
                )
            }
            view.findViewById<TextView>(R.id.tv_buy_count)?.let {
                it.text = "${buyCount}"
            }
            // The phone number is shown only when a user is cached under "user_info". Otherwise
            // the label keeps its layout text.
            var user =
                CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR)
            if (user != null) {
                view.findViewById<TextView>(R.id.tv_bind_phone)?.let {
                    it.text = user.phone ?: ""
                }
            }

            updatePrice()

            //退款规则
            view.findViewById<TextView>(R.id.tv_refund_any)?.let {
                // returnable is matched by substring, so each of "0", "1" and "2" toggles its own
                // label independently. For example, "0,2" shows both the any-time and the
                // cannot-refund labels.
                it.visibility =
                    if (goods != null && goods?.returnable != null && goods?.returnable?.contains("0") == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
            view.findViewById<TextView>(R.id.tv_refund_expire)?.let {
                it.visibility =
                    if (goods != null && goods?.returnable != null && goods?.returnable?.contains("1") == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
            view.findViewById<TextView>(R.id.tv_refund_cannot)?.let {
                it.visibility =
                    if (goods != null && goods?.returnable != null && goods?.returnable?.contains("2") == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        }
    }

    /**
     * The payable amount is the total minus the discount, with no floor. Example: buyCount 2,
     * singlePrice 25.0 and urpPrice 5.0 give a total of 50.0 and a payable amount of 45.0.
     */
    fun updatePrice() {
        val totalPrice = buyCount * if (isGroup) {
            goods?.groupPrice ?: 0.0
        } else {
            goods?.singlePrice ?: 0.0
        }
        view?.findViewById<TextView>(R.id.tv_total_order_price)?.let {
            it.text =
                MoneyTextUtil.getMoneyText(
                    totalPrice
                )
        }
        view?.findViewById<TextView>(R.id.tv_pay_price)?.let {
            it.text =
                MoneyTextUtil.getMoneyText(
                    totalPrice - (urpPrice ?: 0.0)
                )
        }

        // Keeps the label in step with a pick from the dialog. After the footer button the label
        // shows the money text for 0.0.
        if (urpPrice != null)
            view?.findViewById<TextView>(R.id.tv_red_packet)?.text =
                MoneyTextUtil.getMoneyText(urpPrice!!)
    }

    private var dlgRedPacket: BottomSheetDialog? = null
    private fun showRedpacketDlg(data: List<RedPacket>) {
        // The dialog, adapter binding and footer are created on the first call only. Every call
        // shows the latest list in it.
        if (dlgRedPacket == null) {
            dlgRedPacket = BottomSheetDialog(_mActivity)
            val redPacketView = LayoutInflater.from(_mActivity)
                .inflate(R.layout.layout_available_redpacket, null)
            redPacketView.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                LinearLayoutManager(_mActivity)
            redPacketApt.bindToRecyclerView(redPacketView.findViewById<RecyclerView>(R.id.recycler_view))
            val footerView = Button(_mActivity)
            footerView.setBackgroundColor(Color.WHITE)
            footerView.setTextColor(ContextCompat.getColor(_mActivity, R.color.black_62))
            footerView.text = "不使用红包"
            // Sets urpPrice to 0.0 rather than null, so updatePrice still rewrites the label to
            // show no discount.
            footerView.setOnClickListener {
                urpPrice = 0.0
                redpacketId = null
                updatePrice()
                dlgRedPacket?.dismiss()
            }
            redPacketApt.setFooterView(footerView)

            dlgRedPacket!!.setContentView(redPacketView)
        }
        redPacketApt.setNewData(data)
        dlgRedPacket?.show()
    }

    /**
     * Created on first use inside showRedpacketDlg and reused by the one dialog.
     */
    private val redPacketApt: RedPacketApt by lazy {
        val apt = RedPacketApt(
            R.layout.item_red_packet_list,
            RedPacketApt.SUBMIT_FRAGMENT
        )
        // Only items with status 0 are accepted. Tapping any other item leaves the dialog open and
        // the discount unchanged.
        apt.onItemClickListener =
            BaseQuickAdapter.OnItemClickListener { adapter, _, position ->
                if ((adapter.data[position] as RedPacket).status == 0) {
                    dlgRedPacket?.dismiss()
                    urpPrice = (adapter.data[position] as RedPacket).urpPrice
                    redpacketId = (adapter.data[position] as RedPacket).paperId
                    updatePrice()
                }
            }
        apt
    }

    /**
     * Handles the submit button and the red packet row. The row only reaches here while the
     * recommendation observer has set its listener.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_submit -> {
                var user =
                    CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR)
                // Without a cached user, the order is not sent and the login screen opens instead.
                if (user != null) {
                    viewModel.createOrder(
                        userId = user.userId ?: 0,
                        params = CreateOrderRequest.RequestParams().apply {
                            this.isGroup = this@SubmitOrderFgt.isGroup
                            // Throws if merchant or its merchantId is null.
                            this.merchantId = merchant?.merchantId!!
                            // A groupId of 0 or null starts a new group and leaves the request's
                            // groupId untouched. Any other value joins that group.
                            if (this@SubmitOrderFgt.groupId == 0 || this@SubmitOrderFgt.groupId == null) {
                                //发起拼团
                            } else {
                                //参与拼团
                                this.groupId = this@SubmitOrderFgt.groupId!!
                            }
                            this.goodsId = goods?.goodsId!!
                            this.buyCount = this@SubmitOrderFgt.buyCount
                            // Recomputed from goods prices the same way updatePrice does, not read
                            // back from the screen. paymentAmount then subtracts the current
                            // discount.
                            this.totalAmount =
                                this.buyCount * if (this.isGroup) goods?.groupPrice ?: 0.0
                                else goods?.singlePrice ?: 0.0
                            this.paymentAmount =
                                this.totalAmount - (urpPrice ?: 0.0)
                            this.paperId = redpacketId
                        })
                } else {
                    ToastUtils.showShortToast("请登录后提交订单")
                    startActivity(
                        Intent(
                            _mActivity,
                            LoginActivity::class.java
                        )
                    )
                }
            }
            R.id.tv_red_packet -> {
                goods?.let {
                    // The result reaches the availableRedPager observer, which opens the selection
                    // dialog for a non-empty list.
                    viewModel.getAvailableRedPacket(
                        goodsId = it.goodsId!!,
                        merchantId = it.merchantId!!,
                        amountNoRedPaper = buyCount * if (isGroup) it.groupPrice else it.singlePrice
                    )
                }
            }
        }
    }
}
