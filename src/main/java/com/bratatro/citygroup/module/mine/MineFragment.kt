/*
 * Drives the account page: a header with profile, counters and three badges sits above a list of
 * the user's orders, and all remote data arrives through MineViewModel LiveData. initView builds
 * the header, adapter and badges, then feeds the cached "user_info" user into refreshUserData.
 * That method either fills the header and starts both requests, or resets everything to the
 * logged-out look. Observers copy order counts into badges and the list, and user figures into the
 * header. Swipe-to-refresh, onSupportVisible and UserInfoChangeEvent re-trigger loading, and
 * headView, adapter and badges must exist before refreshUserData runs.
 */
package com.bratatro.citygroup.module.mine

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.MinePageOrder
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.eventbus.UserInfoChangeEvent
import com.bratatro.citygroup.module.mine.collection.CollectListFragment
import com.bratatro.citygroup.module.mine.login.LoginActivity
import com.bratatro.citygroup.module.mine.redpacket.RedPacketFragment
import com.bratatro.citygroup.module.mine.userinfo.UserInfoFragment
import com.bratatro.citygroup.module.mine.withdraw.WithdrawFragment
import com.bratatro.citygroup.module.order.OrderFragment
import com.bratatro.citygroup.module.order.coupon.CouponFragment
import com.bratatro.citygroup.module.order.detail.OrderDetailFragment
import com.bratatro.citygroup.module.order.pay.OnlinePayFgt
import com.bratatro.citygroup.repository.OrderInfoRepository
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.bratatro.citygroup.utilitie.share.ShareWeiXinModel
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.bratatro.citygroup.utilitie.utils.SystemTimeUtil
import com.github.carecluse.superutil.CacheDoubleUtils
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

import kotlinx.android.synthetic.main.fgt_mine.view.*
import kotlinx.android.synthetic.main.item_mine_head.view.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import q.rorbin.badgeview.QBadgeView

class MineFragment : BaseFragment(), View.OnClickListener {

    /**
     * Inflated once in initView and added to the adapter as its header; every header widget and
     * badge target is reached through it, so nothing may touch it before initView.
     */
    private lateinit var headView: View

    private lateinit var adapter: UserOrderAdapter

    /**
     * Assigned in initBadgeViews; reading any of the three earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var waitForPayCount: QBadgeView
    private lateinit var waitForShareCount: QBadgeView
    private lateinit var waitForUseCount: QBadgeView

    /**
     * Built on first share only, casting _mActivity to BaseActivity; every listener callback is
     * empty, so share results, errors and cancels are ignored.
     */
    private val shareModel: ShareWeiXinModel by lazy {
        ShareWeiXinModel(object : UMShareListener {
            override fun onCancel(platform: SHARE_MEDIA?) {}
            override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {}
            override fun onResult(platform: SHARE_MEDIA?) {}
            override fun onStart(platform: SHARE_MEDIA?) {}

        }, _mActivity as BaseActivity)
    }

    /**
     * The factory runs only when this fragment's ViewModel store holds no MineViewModel yet;
     * otherwise the stored instance and its LiveData are reused.
     */
    private val viewModel: MineViewModel by lazy {
        ViewModelProviders
                .of(this, object : ViewModelProvider.Factory {
                    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                        // The cast holds because this factory is only ever asked for
                        // MineViewModel::class.java.
                        @Suppress("UNCHECKED_CAST")
                        return MineViewModel(OrderInfoRepository.getInstance(),
                                BaseApplication.getInstance()) as T
                    }
                })
                .get(MineViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fgt_mine, container, false)

    @SuppressLint("SetTextI18n")
    override fun initView(view: View) {
        initToolbar("我的")

        // rv_order is passed only for layout params; attachToRoot is false because the adapter
        // inserts the header itself.
        headView = layoutInflater.inflate(R.layout.item_mine_head, view.rv_order, false)

        adapter = UserOrderAdapter().apply {
            bindToRecyclerView(view.rv_order)
            addHeaderView(headView)
            addFooterView(LayoutInflater.from(context).inflate(R.layout.item_mine_fotter, view.rv_order, false))
        }

        headView.sp_top_content.setOnClickListener(this)
        headView.ll_red_packet.setOnClickListener(this)
        headView.ll_collection.setOnClickListener(this)
        headView.ll_cash.setOnClickListener(this)
        headView.ll_my_order_all.setOnClickListener(this)
        headView.rl_wait_pay.setOnClickListener(this)
        headView.rl_wait_share.setOnClickListener(this)
        headView.rl_wait_use.setOnClickListener(this)
        headView.rl_refund.setOnClickListener(this)
        headView.fl_login_register.setOnClickListener(this)

        // Must precede refreshUserData, whose logged-out branch writes badgeNumber on all three
        // badges.
        initBadgeViews()

        // A null cache entry selects the logged-out state; a stored user fills the header and
        // fires the first requests.
        refreshUserData(CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR))

        // Bound to the fragment lifecycle; a null emission is skipped, so the badges and list keep
        // their last values.
        viewModel.mineOrder.observe(this, Observer { order ->
            order?.let {
                waitForPayCount.badgeNumber = it.waitForPayCount
                waitForShareCount.badgeNumber = it.waitForShareCount
                waitForUseCount.badgeNumber = it.waitForUseCount
                adapter.setNewData(it.orderOfMineList)
            }
        })

        // Order loading state goes to NetworkError.statusWithRefresh together with the swipe
        // layout, while the user-info state below only passes its throwable to NetworkError.error.
        viewModel.mineOrderNetworkState.observe(this, Observer {
            NetworkError.statusWithRefresh(view.sl_refresh_order, _mActivity, it)
        })

        viewModel.minePageUserInfo.observe(this, Observer { info ->
            info?.let {
                // Counts get the suffix "个"; the amount is formatted by
                // MoneyTextUtil.getNoZeroText and suffixed "元".
                headView.tv_red_packet_number.text = "${it.redPaperNum}个"
                headView.tv_collection_number.text = "${it.collectionNum}个"
                headView.tv_cash_money.text = "${MoneyTextUtil.getNoZeroText(it.amount)}元"
            }
        })

        viewModel.minePageUserNetworkState.observe(this, Observer {
            NetworkError.error(_mActivity, it?.throwable)
        })

        view.sl_refresh_order.setOnRefreshListener {
            // With no user info loaded (for example while logged out), the spinner is stopped at
            // once; both refresh calls still run.
            if (viewModel.minePageUserInfo.value == null) {
                view.sl_refresh_order.isRefreshing = false
            }
            viewModel.refreshOrderInfo()
            viewModel.refreshUserInfo()
        }

        adapter.setOnItemChildClickListener { adapter, view, position ->
            if (view is TextView) {
                // Routing keys on the button's displayed label, so changing those texts in the
                // item layout or adapter silently disables the branch.
                when (view.text) {
                    "去使用" -> {
                        // The unchecked cast throws if getItem returns null for this position.
                        val data = this.adapter.getItem(position) as MinePageOrder

                        startFragment(CouponFragment.newInstance(data.orderNo))
                    }
                    "去付款" -> {
                        this.adapter.getItem(position)?.run {
                            // Payment opens only while expireTime is later than
                            // SystemTimeUtil.currentTimeMillis(); tapping an expired order does
                            // nothing. orderNo!! throws if the order has no number.
                            if (expireTime > SystemTimeUtil.currentTimeMillis()) {
                                startFragment(OnlinePayFgt.newInstance(orderNo!!))
                            }
                        }
                    }
                    "邀请好友" -> {
                        this.adapter.getItem(position)?.let {
                            shareToGetUser(it)
                        }
                    }
                }
            }
        }

        // A tap anywhere else on the row opens the order detail for that orderNo.
        adapter.setOnItemClickListener { adapter, view, position ->
            val data = this.adapter.getItem(position) as MinePageOrder
            startFragment(OrderDetailFragment.newInstance(data.orderNo))
        }

        registerEvent()
    }

    /**
     * A non-null user hides the login prompt, loads avatar, nickname and phone, then requests
     * order and user info; a null userId is sent as 0.
     */
    private fun refreshUserData(user: User?) {
        user?.let {
            headView.fl_login_register.visibility = View.GONE
            GlideApp.with(_mActivity)
                    .load(it.avatar)
                    .avatarOptions()
                    .into(headView.iv_user_icon)

            headView.tv_nickname.text = it.nickName ?: ""

            // The pattern needs eleven consecutive digits split 3+4+4, e.g. 13812345678 becomes
            // 138****5678; shorter numbers are shown unmasked.
            headView.tv_user_phone.text = if (TextUtils.isEmpty(it.phone)) {
                "请先绑定手机号码"
            } else {
                // mask the middle four digits of the phone number
                it.phone!!.replace(Regex("(\\d{3})\\d{4}(\\d{4})"), "$1****$2")
            }
            viewModel.requestOrderInfo()
            viewModel.requestUserInfo(it.userId ?: 0)
        } ?: run {
            // Logged-out state: the login prompt is shown, the former user's header and counts are
            // cleared, the order list is emptied and all three badges are reset.
            headView.fl_login_register.visibility = View.VISIBLE
            GlideApp.with(_mActivity).clear(headView.iv_user_icon)
            headView.tv_nickname.text = ""
            headView.tv_user_phone.text = ""
            headView.tv_red_packet_number.text = ""
            headView.tv_collection_number.text = ""
            headView.tv_cash_money.text = ""
            // Passing null empties the list so no former user's orders remain visible.
            adapter.setNewData(null)
            waitForPayCount.badgeNumber = 0
            waitForShareCount.badgeNumber = 0
            waitForUseCount.badgeNumber = 0
        }
    }

    /**
     * The title joins the formatted store price, the group price and the goods name, with a null
     * name becoming empty; userId comes from OrderInfoRepository, not from the order item.
     */
    private fun shareToGetUser(item: MinePageOrder) {
        shareModel.show(ShareWeiXinModel.ShareData().apply {
            title = "门店价${MoneyTextUtil.getNoZeroText(item.originalPrice)}元，现${MoneyTextUtil.getNoZeroText(item.totalAmount)}元拼${item.goodsName
                    ?: ""}"
            groupId = item.groupId
            goodsId = item.goodsId
            userId = OrderInfoRepository.getUserId()
            imageUrl = item.goodsUrl
        })
    }

    private fun initBadgeViews() {
        // Each badge is attached to its icon in the header, and the bindTarget result is cast back
        // to QBadgeView to fit the field type.
        waitForPayCount = QBadgeView(context).bindTarget(headView.iv_wait_pay) as QBadgeView
        waitForShareCount = QBadgeView(context).bindTarget(headView.iv_wait_share) as QBadgeView
        waitForUseCount = QBadgeView(context).bindTarget(headView.iv_wait_use) as QBadgeView

        setBadgeStyle(waitForPayCount)
        setBadgeStyle(waitForShareCount)
        setBadgeStyle(waitForUseCount)
    }

    /**
     * Shared look for all three badges: size 8 text, red text on white, a red stroke of width 1
     * and top-end placement on the icon.
     */
    private fun setBadgeStyle(view: QBadgeView) {
        view.setBadgeTextSize(8f, true)
                .setBadgeTextColor(Color.RED)
                .setBadgeBackgroundColor(Color.WHITE)
                .stroke(Color.RED, 1f, true)
                .badgeGravity = Gravity.TOP or Gravity.END
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.sp_top_content -> startFragment(UserInfoFragment.newInstance())
            R.id.ll_red_packet -> startFragment(RedPacketFragment.newInstance())
            R.id.ll_collection -> startFragment(CollectListFragment.newInstance())
            // Hands the currently loaded balance to the withdraw screen, or 0.0 when user info has
            // not arrived yet.
            R.id.ll_cash -> startFragment(WithdrawFragment.newInstance(viewModel.minePageUserInfo.value?.amount ?: 0.0))
            R.id.ll_my_order_all -> startFragment(OrderFragment.newInstance())

            // Status shortcuts map to OrderFragment indexes 1 to 4, while the whole-list entry
            // above uses the no-argument newInstance.
            R.id.rl_wait_pay -> startFragment(OrderFragment.newInstance(1))
            R.id.rl_wait_share -> startFragment(OrderFragment.newInstance(2))
            R.id.rl_wait_use -> startFragment(OrderFragment.newInstance(3))
            R.id.rl_refund -> startFragment(OrderFragment.newInstance(4))

            // Login is a separate activity rather than a fragment pushed on this stack.
            R.id.fl_login_register -> startActivity(Intent(_mActivity, LoginActivity::class.java))
        }
    }

    /**
     * Re-fetches both data sets each time the page becomes visible, but only when a user is
     * cached, so logged-out visits issue no requests.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR)?.run {
            viewModel.refreshUserInfo()
            viewModel.refreshOrderInfo()
        }
    }

    /**
     * MAIN thread mode lets the handler write header views directly; an event carrying a null user
     * resets the page to the logged-out state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoChange(event: UserInfoChangeEvent) {
        refreshUserData(event.user)
    }

    companion object {
        @JvmStatic
        fun newInstance() = MineFragment()
    }
}
