/*
 * Shows one merchant's profile and its goods list, and lets a logged-in user start a reward invite
 * that ends in a WeChat share. The merchant id travels in the fragment arguments from newInstance,
 * is read in onCreate, and is used by initView for the first merchant and goods requests. Every
 * result comes back through the ViewModel's LiveData, which requestListeners observes: the
 * merchant fills the header, goods pages are appended to the adapter, refreshState drives the
 * spinner and load-more footer, and an invite record starts the share. The goods observer and the
 * invite observer share goodsList, so a share can only happen after at least one goods page has
 * loaded.
 */
package com.bratatro.citygroup.module.goods.merchant

import android.app.AlertDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bratatro.citygroup.R
import com.bratatro.citygroup.adapter.GoodsApt
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.data.model.Merchant
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.module.goods.detail.GoodsDetailFgt
import com.bratatro.citygroup.module.main.MainFragment
import com.bratatro.citygroup.module.mine.login.LoginActivity
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.bratatro.citygroup.utilitie.share.ShareWeiXinModel
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.github.carecluse.superutil.CacheDiskUtils
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

class MerchantInfoFgt : BaseFragment() {

    companion object {
        const val ARGS_MERCHANT_ID = "merchant_id"

        @JvmStatic
        fun newInstance(merchantId: Int): MerchantInfoFgt {
            val fgt = MerchantInfoFgt()
            val arguments = Bundle().apply {
                putInt(ARGS_MERCHANT_ID, merchantId)
            }
            fgt.arguments = arguments
            return fgt
        }
    }

    /**
     * Stays null only when the fragment has no arguments bundle; if the bundle lacks the key,
     * getInt gives 0 instead.
     */
    private var merchantId: Int? = null
    /**
     * Mirrors adapter.data after each non-empty page, so it holds every loaded item and not just
     * the latest page.
     */
    private var goodsList: List<Goods>? = null

    /**
     * Scoped to this fragment, so the same instance and its LiveData outlive a configuration
     * change.
     */
    private val viewModel: MerchantInfoViewModel by lazy {
        ViewModelProviders.of(this).get(MerchantInfoViewModel::class.java)
    }

    /**
     * Created once, and it keeps accumulating items across load-more pages.
     */
    private val adapter: GoodsApt by lazy {
        GoodsApt(showPrize = true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        merchantId = arguments?.getInt(ARGS_MERCHANT_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fgt_merchant_info, container, false)
    }

    override fun initView(view: View) {
        initToolbar("店铺详情")

        view.findViewById<Button>(R.id.tv_to_home)?.setOnClickListener {
            popTo(MainFragment::class.java, false)
        }

        adapter.apply {
            bindToRecyclerView(view.findViewById(R.id.recycler_view))
            // Near the end of the list this asks the ViewModel for the next page; the reply
            // arrives through goods and refreshState, not here.
            setOnLoadMoreListener(
                    {
                        viewModel.requestLoadMore()
                    },
                    view.findViewById(R.id.recycler_view))
            // Opens the detail for the tapped item, asserting that every listed goods item has a
            // goodsId.
            setOnItemClickListener { _, _, position ->
                start(GoodsDetailFgt.newInstance(data[position].goodsId!!))
            }
        }

        view.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            viewModel.refresh()
        }
        // With no cached user the button opens login; otherwise it requests an invite record,
        // whose result reaches the invite observer. userId and phone are asserted non-null, while
        // openid may be null.
        view.findViewById<Button>(R.id.btn_prize_money)?.setOnClickListener {
            val user = CacheDiskUtils.getInstance()
                .getParcelable("user_info", User.CREATOR)
            if (user == null) {
                val intent = Intent(_mActivity, LoginActivity::class.java)
                startActivity(intent)
            } else {
                viewModel.requestInviteRecord(
                    user.userId!!,
                    merchantId!!,
                    user.openid,
                    user.phone!!
                )
            }
        }
        view.findViewById<TextView>(R.id.tv_prize_rule).setOnClickListener {
            showRewardIntroduceDialog()
        }

        // Observers are registered before the first requests are sent.
        requestListeners()
        viewModel.requestMerchantInfo(merchantId!!)
        // The goods from this call are appended by the goods observer like any later page.
        viewModel.requestMerchantGoods(merchantId!!, 1, 2)
    }

    /**
     * The dialog button dismisses the dialog and then takes the same login-or-invite path as
     * btn_prize_money.
     */
    private fun showRewardIntroduceDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dlg_money_reward, null)
        val dialog = AlertDialog.Builder(_mActivity)
            .setView(dialogView)
            .create()
        dialogView.findViewById<View>(R.id.bt_get_reward).setOnClickListener {
            dialog.dismiss()

            val user = CacheDiskUtils.getInstance().getParcelable("user_info", User.CREATOR)
            if (user == null) {
                startActivity(Intent(_mActivity, LoginActivity::class.java))
            } else {
                viewModel.requestInviteRecord(user.userId!!, merchantId!!, user.openid, user.phone!!)
            }
        }
        // A tap anywhere else on the dialog content closes the dialog; the button keeps its own
        // listener.
        dialogView.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Built lazily because it needs _mActivity, which has to be a BaseActivity. Its callbacks are
     * empty, so the share's outcome is not acted on.
     */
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

    private fun requestListeners() {
        // A null merchant value is ignored and leaves the header as it was.
        viewModel.merchant.observe(this@MerchantInfoFgt, Observer { merchant ->
            if (merchant != null) {
                showMerchantInfo(merchant)
            }
        })

        viewModel.inviteStatus.observe(this@MerchantInfoFgt, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })

        // Nothing is shared unless an invite record arrived and at least one goods item is loaded.
        viewModel.invite.observe(this@MerchantInfoFgt, Observer { inviteRecord ->
            if (inviteRecord != null && !goodsList.isNullOrEmpty()) {
                shareModel.show(ShareWeiXinModel.ShareData().apply {
                    // When supportGroup is 1 the title uses groupPrice, and otherwise it uses
                    // singlePrice; the inner checks repeat the outer one. A missing originalPrice
                    // counts as 0.00 and a missing name as an empty string.
                    title = goodsList!![0].run {
                        if (supportGroup == 1) "门店价${MoneyTextUtil.getNoZeroText(originalPrice?:0.00)}元，现${
                        MoneyTextUtil.getNoZeroText(if (supportGroup==1) groupPrice else singlePrice)}元拼${name?:""}"
                        else "限时只卖${MoneyTextUtil.getNoZeroText(if (supportGroup==1) groupPrice else singlePrice)}元，门店价${
                        MoneyTextUtil.getNoZeroText(originalPrice?:0.00)}元 ${name?:""}"
                    }

                    goodsId = goodsList!![0].goodsId
                    userId = MineRepository.getUserId()
                    imageUrl = goodsList!![0].cover
                    // Inside apply this assigns the ShareData property, not the fragment's field;
                    // it is null if the merchant has not loaded yet.
                    merchantId = viewModel.merchant.value?.merchantId
                })
            }
        })

        // The spinner shows only while the state is REFRESH. Each success or failure state maps to
        // one adapter footer call, and any other state only clears the spinner.
        viewModel.refreshState.observe(this@MerchantInfoFgt, Observer {
            it?.let { state ->
                view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing =
                        (it == Status.REFRESH)
                when (state) {
                    Status.REFRESH_SUCCESS -> adapter.setWaitRefresh(true)
                    Status.LOAD_MORE_SUCCESS -> adapter.loadMoreComplete()
                    Status.LOAD_MORE_END -> adapter.loadMoreEnd()
                    Status.LOAD_MORE_FAILED -> adapter.loadMoreFail()
                    else -> {
                    }
                }
            }
        })
        viewModel.goods.observe(this@MerchantInfoFgt, Observer {
            // goodsList is the adapter's accumulated data, so sharing uses the first listed goods
            // item, the one whose reward decides the prize buttons below. A null or empty page
            // leaves it unchanged.
            if (!it.isNullOrEmpty()) {
                adapter.addNewData(it)
                goodsList = adapter.data
            }
            view?.apply {
                // The Elvis operator binds tighter than the comparison. For example, a null
                // inviteRewardAmount becomes 0.0, and 0.0 > 0.0 is false, so all three prize views
                // are hidden. An empty list hides them too.
                if (adapter.data.isNotEmpty() && adapter.data.first().inviteRewardAmount?:0.0 > 0.0) {
                    findViewById<Button>(R.id.btn_prize_money).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_prize_rule).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_prize_money).visibility = View.VISIBLE

                } else {
                    findViewById<Button>(R.id.btn_prize_money).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_prize_rule).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_prize_money).visibility = View.GONE
                }
            }
        })
    }

    /**
     * Every view lookup is null-safe, so a merchant that arrives after the view is destroyed
     * changes nothing.
     */
    private fun showMerchantInfo(merchant: Merchant) {
        view?.findViewById<ImageView>(R.id.iv_avatar)?.let {
            GlideApp.with(_mActivity)
                    .load(merchant.avatar)
                    .circleCrop()
                    .error(R.drawable.image)
                    .placeholder(R.drawable.jiazaizhong)
                    .into(it)
        }
        view?.findViewById<TextView>(R.id.tv_name)?.let {
            it.text = merchant.name
        }
        // region segments are separated by '|' or '#'; the second and third form the address prefix
        merchant.region?.split("|", "#")?.let { parts ->
            if (parts.size > 2) {
                // For example, the region "a|b#c|d" splits into [a, b, c, d] and the text becomes
                // "bc" followed by the address. With fewer than three segments the address view is
                // left untouched.
                view?.findViewById<TextView>(R.id.tv_address)?.let {
                    it.text = "${parts[1]}${parts[2]}${merchant.address}"
                }
            }
        }
        view?.findViewById<TextView>(R.id.tv_open_time)?.let {
            // The business hours get a fixed label in front.
            it.text = "营业 ${merchant.businessHours}"
        }
        view?.findViewById<TextView>(R.id.tv_phone)?.let {
            it.text = merchant.contactPhone
        }
    }
}
