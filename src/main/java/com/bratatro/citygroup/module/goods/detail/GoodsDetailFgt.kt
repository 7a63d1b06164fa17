/*
 * Shows the detail screen for one goods item, loaded by the id passed in the fragment arguments.
 * The goods observer stores the result, requests merchant info, requests open groups when group
 * buying is supported, and renders the banner, summary, sectioned item list, buy tips and bottom
 * bar. The merchant and group observers then fill their own sections. The buy buttons and group
 * rows open one shared quantity popup, which records the buy mode and group id. On confirm, it
 * sends the user to login when no user is cached, or otherwise to order submission. Collecting
 * flips local state only when the view model returns a result.
 */
package com.bratatro.citygroup.module.goods.detail

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.data.model.GroupInfo
import com.bratatro.citygroup.data.model.Merchant
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.module.goods.merchant.MerchantInfoFgt
import com.bratatro.citygroup.module.mine.login.LoginActivity
import com.bratatro.citygroup.module.order.submit.SubmitOrderFgt
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.glide.BannerGlideImageLoader
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.bratatro.citygroup.utilitie.share.ShareWeiXinModel
import com.bratatro.citygroup.utilitie.utils.MapUtil
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.bratatro.citygroup.widget.MarqueeListView
import com.bratatro.citygroup.widget.easypopup.EasyPopup
import com.github.carecluse.superutil.CacheDoubleUtils
import com.github.carecluse.superutil.ConvertUtils
import com.github.carecluse.superutil.IntentUtils
import com.github.carecluse.superutil.ScreenUtils
import com.github.carecluse.superutil.TimeUtils
import com.github.carecluse.superutil.ToastUtils
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * Acts as its own click listener: initView registers every tappable control, and onClick
 * dispatches on the view id.
 */
class GoodsDetailFgt : BaseFragment(), View.OnClickListener {

    /**
     * Set by the detail observer and read by every render method, share and the buy popup; null
     * until the first detail result arrives.
     */
    var goods: Goods? = null
    /**
     * Filled by the merchant observer; order confirm, navigation and calling all do nothing useful
     * until it is set.
     */
    var merchant: Merchant? = null
    /**
     * Replaced on each non-empty group list result; the inline marquee and the full-list sheet
     * both index into it.
     */
    var groupList: List<GroupInfo>? = null

    /**
     * Scoped to this fragment, so its LiveData survives configuration changes together with the
     * fragment.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(GoodsDetailViewModel::class.java) }
    /**
     * Bound to rv_goods on the first showGoodsList call that has details.
     */
    private val goodsAdapter by lazy { SubGoodsApt(null) }
    /**
     * Backs the bottom sheet of all groups. Its positions index groupList directly, with no wrap,
     * and the sheet is dismissed before joining or sharing.
     */
    private val allGroupedApt by lazy {
        GroupedApt(_mActivity, emptyList(), true).apply {
            setOnChildClickListener(object : GroupedApt.OnChildClickListener {
                override fun onClick(view: View, position: Int) {
                    allGroupedDlg?.dismiss()
                    shareAttend(view, groupList!![position].groupId)
                }

            })
        }
    }

    /**
     * Created on the first share; the cast requires the host activity to be a BaseActivity. All
     * four callbacks are empty, so share outcomes are ignored.
     */
    private val shareModel by lazy {
        ShareWeiXinModel(object : UMShareListener {
            override fun onStart(platform: SHARE_MEDIA?) {
            }

            override fun onResult(platform: SHARE_MEDIA?) {
            }

            override fun onCancel(platform: SHARE_MEDIA?) {
            }

            override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
            }

        }, _mActivity as BaseActivity)
    }

    /**
     * Stays null when the fragment has no arguments; initView unwraps it with !!.
     */
    private var goodsId: Int? = null
    /**
     * Falls back to 0 when the goods has no merchant id; it is used for both the merchant and
     * group requests.
     */
    private var merchantId = 0
    /**
     * Local copy of the collected flag: seeded from the goods in showBottom, then inverted on each
     * collect result.
     */
    private var isCollect = false

    /**
     * Written each time the quantity popup opens. Confirm reads these fields because the popup
     * listener is built only once.
     */
    private var isGroup = true
    private var selectedGroupId: Int? = null
    /**
     * Kept across popup openings and never reset, so the last chosen quantity is shown again.
     */
    var buyCount = 1

    /**
     * Built lazily on the first open after goods has loaded.
     */
    private var dlgSelectBuyCount: EasyPopup? = null
    /**
     * Built once on first open; its adapter gets groupList only at that time.
     */
    private var allGroupedDlg: BottomSheetDialog? = null    // 全部多人参团
    /**
     * Created on the first group list result; later results reuse it through setDatas.
     */
    private var groupedAdapter: GroupedApt? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt returns 0 when the key is missing, so a bundle without the id yields goods id
            // 0, not null.
            goodsId = it.getInt(ARGS_GOODS_ID)
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts banner autoplay whenever the fragment becomes visible again; onPause stops it
        // before calling super.
        view?.findViewById<com.youth.banner.Banner>(R.id.banner)?.startAutoPlay()
    }

    override fun onPause() {
        view?.findViewById<com.youth.banner.Banner>(R.id.banner)?.stopAutoPlay()
        super.onPause()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fgt_goods_detail, container, false)
    }

    override fun initView(view: View) {

        view.findViewById<ImageView>(R.id.iv_back)?.setOnClickListener(this)
        view.findViewById<ImageView>(R.id.iv_merchant)?.setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_merchant_name)?.setOnClickListener(this)

        view.findViewById<LinearLayout>(R.id.ll_group_buy)?.setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.ll_alone_buy)?.setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_refund_any)?.setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_refund_expire)?.setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_refund_cannot)?.setOnClickListener(this)
        view.findViewById<ImageView>(R.id.iv_phone)?.setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_nav)?.setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.ll_collect)?.setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.ll_share)?.setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_see_more)?.setOnClickListener(this)

        requestListener()
        // Observers are registered first so the results of this request are delivered to them.
        viewModel.requestGoodsDetail(goodsId!!, MineRepository.getUserId())
    }

    private fun requestListener() {
        // Status values drive the progress and error display through NetworkError for the detail
        // request.
        viewModel.detailStatus.observe(this, Observer { status -> NetworkError.statusWithProgress(_mActivity, status) })
        viewModel.detail.observe(this, Observer {
            if (it == null) {
                return@Observer
            }

            goods = it
            // The merchant id comes from the goods, so merchant info can only be requested after
            // detail arrives.
            merchantId = it.merchantId ?: 0
            viewModel.requestMerchantInfo(merchantId)

            // When supportGroup is not 1, no group list is requested, and cl_group_list keeps
            // whatever visibility the layout gives it.
            if (goods!!.supportGroup == 1) {
                viewModel.requestGroupList(merchantId, goodsId!!, null, null, null)
            }

            // Renders right away; merchant and group sections fill in later, when their own
            // observers fire.
            updateUI()

        })

        viewModel.merchant.observe(this, Observer {
            if (it == null) {
                return@Observer
            }

            merchant = it
            showMerchantInfo()
        })

        viewModel.groupList.observe(this, Observer<List<GroupInfo>> {
            // An empty list hides the whole group section and keeps the previous groupList.
            if (it != null && it.isEmpty()) {
                view?.findViewById<ConstraintLayout>(R.id.cl_group_list)?.visibility = View.GONE
                return@Observer
            }

            groupList = it
            showGroupList()
        })

        viewModel.collectStatus.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })

        // Any non-null result counts as success. The flag is inverted rather than read from the
        // server, so each request must yield exactly one result.
        viewModel.collect.observe(this, Observer {
            if (it != null) {
                isCollect = !isCollect
                setCollectStatus()
                ToastUtils.showShortToast(if (isCollect) "已添加收藏！" else "已取消收藏！")
            }
        })
    }

    private fun setCollectStatus() {
        // Star icon and text colour both follow isCollect: orange with the collected icon,
        // black_23 with the plain star.
        view?.findViewById<AppCompatImageView>(R.id.iv_collect)?.setImageResource(if (isCollect) R.drawable.collected else R.drawable.star)
        view?.findViewById<AppCompatTextView>(R.id.tv_collect)?.setTextColor(ContextCompat.getColor(_mActivity, if (isCollect) R.color.orange else R.color.black_23))
    }

    private fun showGroupList() {

        view?.findViewById<ConstraintLayout>(R.id.cl_group_list)?.visibility = View.VISIBLE
        // The count shown is the number of open groups in groupList.
        view?.findViewById<TextView>(R.id.tv_grouping_people)?.text = getString(R.string.grouped_people_attend, groupList?.size)
        view?.findViewById<MarqueeListView>(R.id.grouped_list)?.apply {
            layoutParams = layoutParams?.apply {
                // Shows one 72dp row for a single group and a 144dp window otherwise; for example,
                // 3 groups give 144dp and the marquee scrolls through them.
                height = ConvertUtils.dp2px(if (groupList?.size == 1) 72f else 144f)
            }
        }

        // The first call sets the adapter; later calls swap the data and restart the marquee.
        if (groupedAdapter == null) {
            groupedAdapter = GroupedApt(_mActivity, groupList, false).apply {
                setOnChildClickListener(object : GroupedApt.OnChildClickListener {
                    override fun onClick(view: View, position: Int) {
                        // Marquee positions can run past the list size and are wrapped: with 3
                        // groups, position 7 maps to index 7 % 3 = 1.
                        shareAttend(view, groupList!![position % groupList!!.size].groupId)
                    }
                })
            }

            view?.findViewById<MarqueeListView>(R.id.grouped_list)?.adapter = groupedAdapter
        } else {
            groupedAdapter?.setDatas(groupList)
            view?.findViewById<MarqueeListView>(R.id.grouped_list)?.start()
        }
    }

    /**
     * Chooses by the tapped button's label: "加入TA" opens the group-buy popup for that group, and
     * any other label shares the group. The view must be a Button, or the cast throws.
     */
    fun shareAttend(view: View?, groupId: Int) {
        if ((view as Button).text == "加入TA") {
            showSelectBuyCountDlg(true, groupId)
        } else {
            share(groupId)
        }
    }

    private fun share(groupId: Int?) {
        shareModel.show(ShareWeiXinModel.ShareData().apply {
            // When goods is missing or not a group item, the inner check always picks singlePrice,
            // shown unformatted; for example, singlePrice 19.9 with originalPrice 39.0 gives 19.9
            // and the no-zero text of 39. Otherwise groupPrice is used, and both prices pass
            // through getNoZeroText.
            title = if (goods == null || goods?.supportGroup != 1) {
                "限时只卖${if (goods?.supportGroup == 1) goods?.groupPrice else goods?.singlePrice ?: 0.0}元，门店价${MoneyTextUtil.getNoZeroText(goods?.originalPrice
                        ?: 0.0)}元 ${goods?.name ?: ""}"
            } else {
                "门店价${MoneyTextUtil.getNoZeroText(goods?.originalPrice
                        ?: 0.0)}元，现${MoneyTextUtil.getNoZeroText(if (goods?.supportGroup == 1) goods?.groupPrice
                        ?: 0.0 else goods?.singlePrice ?: 0.0)}元拼${goods?.name ?: ""}"
            }
            // A null group id, as from the share button, leaves the share data's own groupId
            // untouched.
            if (groupId != null) {
                this.groupId = groupId
            }
            this.goodsId = goods?.goodsId
            this.userId = MineRepository.getUserId()
            // Always uses the first goods image as the share picture.
            this.imageUrl = goods?.imgs!![0].url
        })
    }

    private fun showMerchantInfo() {
        view?.findViewById<ImageView>(R.id.iv_merchant)?.apply {
            GlideApp.with(_mActivity)
                    .load(merchant?.avatar)
                    .simpleOptions()
                    .into(this)
        }
        view?.findViewById<TextView>(R.id.tv_merchant_name)?.text = merchant?.name ?: ""

        // Region is split on both "|" and "#", and the third piece is taken; for example, "a|b#c"
        // gives "c". Region needs at least three pieces, or get(2) throws.
        val address = merchant?.region?.split("|", "#")?.get(2) ?: ""
        view?.findViewById<TextView>(R.id.tv_merchant_address)?.text = address + (merchant?.address ?: "")
    }

    private fun updateUI() {
        // Callers must have set goods first; the sections render in this fixed order.
        val result = goods!!
        showBanner(result)
        showSummary(result)
        showGoodsList(result)
        showBuyTip(result)
        showBottom(result)
    }

    @SuppressLint("SetTextI18n")
    private fun showBottom(result: Goods) {
        isCollect = result.collected
        setCollectStatus()
        view?.apply {
            if (result.supportGroup == 1) {
                (findViewById<LinearLayout>(R.id.ll_alone_buy).layoutParams as LinearLayout.LayoutParams).weight = 2f
                findViewById<LinearLayout>(R.id.ll_group_buy).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_store_price).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_alone_buy_hint).text = "单独购买"
                findViewById<LinearLayout>(R.id.ll_alone_buy).setBackgroundColor(Color.parseColor("#FFC000"))
            } else {
                (findViewById<LinearLayout>(R.id.ll_alone_buy).layoutParams as LinearLayout.LayoutParams).weight = 4f
                findViewById<LinearLayout>(R.id.ll_group_buy).visibility = View.GONE
                findViewById<TextView>(R.id.tv_store_price).visibility = View.GONE
                findViewById<TextView>(R.id.tv_alone_buy_hint).text = "门店价 ${MoneyTextUtil.getMoneyText(result.originalPrice
                        ?: 0.0)}"
                findViewById<LinearLayout>(R.id.ll_alone_buy).setBackgroundColor(ContextCompat.getColor(_mActivity, R.color.orange))
            }
            // Both prices and the store-price text are set in either mode, even on views that were
            // just hidden.
            findViewById<TextView>(R.id.tv_alone_buy_price).text = MoneyTextUtil.getText(result.singlePrice)
            findViewById<TextView>(R.id.tv_group_buy_price).text = MoneyTextUtil.getText(result.groupPrice)
            findViewById<TextView>(R.id.tv_group_buy_num).text = getString(R.string.start_group, result.groupNum)
            findViewById<TextView>(R.id.tv_store_price).text = "门店价 ${MoneyTextUtil.getMoneyText(result.originalPrice
                    ?: 0.0)}"
        }
    }

    private fun showSummary(result: Goods) {
        view?.findViewById<TextView>(R.id.tv_group_name)?.text = result.name

        // A blank description hides tv_group_content; a later non-blank description sets the text
        // but does not set visibility back.
        if (result.desc.isNullOrBlank()) {
            view?.findViewById<TextView>(R.id.tv_group_content)?.visibility = View.GONE
        } else {
            view?.findViewById<TextView>(R.id.tv_group_content)?.text = result.desc
        }

        view?.findViewById<TextView>(R.id.tv_already_group)?.text = getString(R.string.already_group_count, result.totalUsed)
        // returnable is checked by substring for the codes "0", "1" and "2", and each present code
        // shows its refund tag; for example, "0,2" shows the any-time and cannot-refund tags.
        view?.findViewById<TextView>(R.id.tv_refund_any)?.visibility = if (result.returnable?.contains("0") == true) View.VISIBLE else View.GONE
        view?.findViewById<TextView>(R.id.tv_refund_expire)?.visibility = if (result.returnable?.contains("1") == true) View.VISIBLE else View.GONE
        view?.findViewById<TextView>(R.id.tv_refund_cannot)?.visibility = if (result.returnable?.contains("2") == true) View.VISIBLE else View.GONE
        view?.findViewById<TextView>(R.id.tv_pin)?.visibility = if (result.supportGroup == 1) View.VISIBLE else View.GONE
    }

    private fun showBuyTip(result: Goods) {
        val builder = StringBuilder()

        // A limit of 0 or less adds no limit line.
        if (result.purchaseLimit > 0) {
            builder.append("▪ 每单限购${result.purchaseLimit}件，仅限一次使用\n")
        }

        // The validity line needs both begin and end times; the ?: 0 fallbacks cannot apply here
        // because both were just checked for null.
        if (result.beginTime != null && result.endTime != null) {
            builder.append("▪ 使用有效期 ${TimeUtils.millis2String(result.beginTime
                    ?: 0, "yyyy-MM-dd")} 至 ${TimeUtils.millis2String(result.endTime
                    ?: 0, "yyyy-MM-dd")}\n")
        }

        // Always appended, so an unknown unavailable code still leaves a blank line.
        builder.append(getUnavailableText(result.unavailableStatus)).append("\n")
        // Each meal period is printed only when its code appears in availableStatus; for example,
        // "0,2" prints the first and third periods with an empty middle slot between spaces.
        builder.append("▪ 限 ${if (result.availableStatus?.contains("0") == true) "早市" else ""}  ")
                .append("${if (result.availableStatus?.contains("1") == true) "午市" else ""}  ")
                .append("${if (result.availableStatus?.contains("2") == true) "晚市" else ""} 使用")
                .append("\n")

        if (!result.reservationTime.isNullOrBlank()) {
            builder.append(getReservationText(result.reservationTime)).append("\n")
        }

        if (result.notice != null) {
            builder.append(result.notice)
        }

        view?.findViewById<TextView>(R.id.tv_buy_tip)?.text = builder.toString()
    }

    /**
     * Parses the reservation codes: "none", hours ending in "h", days ending in "d", or both.
     * "12h" has no "d" and gives 12 hours by dropping the last character. "2d" gives 2 days. For
     * "2d5h", index is 1, so days is "2" and hours is subSequence(2, 3), which is "5".
     */
    private fun getReservationText(reservationTime: String?): String {
        if ("none" == reservationTime) {
            return "▪ 无需预约"
        }

        var index = reservationTime?.indexOf("d")
        if (index == -1) {
            return "▪ 需提前预约${reservationTime?.subSequence(0, reservationTime.length - 1)}小时"
        }

        val days = reservationTime?.subSequence(0, index!!)
        return if (reservationTime != null && reservationTime.indexOf("h") == -1) {
            "▪ 需提前预约${days}天"
        } else
            "▪ 需提前预约${days}天${reservationTime?.subSequence(index!! + 1, reservationTime.length - 1)}小时"
    }

    /**
     * Only the codes "0", "1" and "2" produce text; any other value, null included, yields an
     * empty string.
     */
    private fun getUnavailableText(unavailableStatus: String?): String {
        return when (unavailableStatus) {
            "0" -> "▪ 周一到周日通用"
            "1" -> "▪ 周末不可用"
            "2" -> "▪ 节假日不可用"
            else -> ""
        }
    }

    private fun showGoodsList(goods: Goods) {
        val list = goods.details
        // Null or empty details leave rv_goods untouched and keep any earlier content.
        if (list != null && !list.isEmpty()) {
            // Groups details by classification. Within a section, items keep their arrival order,
            // but the sections follow HashMap iteration order, not the order in which they first
            // appear.
            val tmpMap = HashMap<String, ArrayList<Goods.Detail>>()
            for (item in list) {
                val classification = item.classification

                if (tmpMap.containsKey(classification)) {
                    tmpMap[classification]?.add(item)
                } else {
                    val details = ArrayList<Goods.Detail>()
                    details.add(item)
                    // Every detail needs a non-null classification. The first null one reaches
                    // this branch and throws on classification!!.
                    tmpMap[classification!!] = details
                }
            }

            // 每个分类先放一个标题项，再放该分类下的商品
            val tmpList = ArrayList<SubGoodsApt.GoodsSectionEntity>()
            for (key in tmpMap.keys) {
                tmpList.add(SubGoodsApt.GoodsSectionEntity(true, key))
                val detailList = tmpMap[key]
                for (item in detailList!!) {
                    tmpList.add(SubGoodsApt.GoodsSectionEntity(item))
                }
            }

            // Binds only while the RecyclerView has no adapter, so repeated detail results just
            // replace the data.
            if (view?.findViewById<RecyclerView>(R.id.rv_goods)?.adapter == null) {
                goodsAdapter.bindToRecyclerView(view?.findViewById(R.id.rv_goods))
            }
            goodsAdapter.setNewData(tmpList)
        }
    }

    private fun showBanner(result: Goods) {
        // A goods with no images leaves the banner unconfigured; otherwise it autoplays with a
        // 3000 ms delay per image.
        if (result.imgs?.isNotEmpty() == true) {
            view?.findViewById<com.youth.banner.Banner>(R.id.banner)?.setImageLoader(BannerGlideImageLoader())
            view?.findViewById<com.youth.banner.Banner>(R.id.banner)?.setImages(result.imgs)
            view?.findViewById<com.youth.banner.Banner>(R.id.banner)?.isAutoPlay(true)?.setDelayTime(3000)?.start()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                _mActivity.onBackPressed()
            }
            R.id.iv_merchant, R.id.tv_merchant_name -> {
                // merchantId is 0 until detail arrives, so tapping early opens merchant 0.
                startFragment(MerchantInfoFgt.newInstance(merchantId))
            }
            R.id.ll_alone_buy -> {
                showSelectBuyCountDlg(false) // 单独购买
            }
            R.id.ll_group_buy -> {
                showSelectBuyCountDlg(true)    // 多人开团
            }
            R.id.tv_refund_any, R.id.tv_refund_cannot, R.id.tv_refund_expire -> {
                showEquityDlg() // 权益
            }
            R.id.iv_phone -> {
                showCallDlg()
            }
            R.id.btn_nav -> {
                showNavDlg()
            }
            R.id.tv_see_more -> {
                showGroupedDlg()
            }
            R.id.ll_collect -> {
                // Asks for the opposite of the current state; the icon changes only when the
                // collect observer receives the result.
                viewModel.requestCollect(!isCollect, goodsId!!)
            }
            R.id.ll_share -> {
                // Shares the goods with no group id.
                share(null)
            }
        }
    }

    /**
     * 开团 OR 参加
     * @param isGroup 是否拼团
     */
    private fun showSelectBuyCountDlg(isGroup: Boolean, groupId: Int? = null) {
        // Stored before the popup is built or reused, because the once-built confirm listener
        // reads these fields.
        this.isGroup = isGroup
        this.selectedGroupId = groupId
        // If goods has not loaded, nothing is built and the show call below has no popup to show.
        if (dlgSelectBuyCount == null && goods != null) {
            dlgSelectBuyCount = EasyPopup.create(_mActivity)
                    .setContentView(R.layout.layout_select_buy_count)
                    .setOnViewListener(object : EasyPopup.OnViewListener {
                        override fun initViews(view: View?, popup: EasyPopup?) {
                            val tv_account_tip = view?.findViewById<TextView>(R.id.tv_account_tip)
                            val iv_minus = view?.findViewById<ImageView>(R.id.iv_minus)
                            val iv_plus = view?.findViewById<ImageView>(R.id.iv_plus)
                            val tv_buy_count = view?.findViewById<TextView>(R.id.tv_buy_count)
                            val tv_confirm = view?.findViewById<TextView>(R.id.tv_confirm)

                            // A purchaseLimit of 0 means no limit, as in the buy tip, so no limit is shown.
                            tv_account_tip?.text = if (goods?.purchaseLimit == 0) "" else getString(R.string.limit_per_order, goods?.purchaseLimit)
                            iv_minus?.setOnClickListener {
                                // Changing the text fires the watcher below, which recomputes
                                // which buttons are enabled.
                                tv_buy_count?.apply { text = (--buyCount).toString() }
                            }
                            iv_plus?.setOnClickListener {
                                tv_buy_count?.apply { text = (++buyCount).toString() }
                            }
                            tv_buy_count?.addTextChangedListener(object : TextWatcher {
                                override fun afterTextChanged(s: Editable?) {
                                    // The count is parsed back from the text rather than read from
                                    // buyCount.
                                    val count = s?.toString()?.toInt() ?: 1
                                    // Minus is enabled only above 1. Plus is enabled only below
                                    // purchaseLimit, which is treated as 1 when absent; a limit of
                                    // 0 leaves plus always enabled.
                                    iv_minus?.isEnabled = count > 1
                                    iv_plus?.isEnabled = goods?.purchaseLimit == 0 || count < (goods?.purchaseLimit ?: 1)
                                }

                                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                                }

                                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                                }
                            })
                            // Set after the watcher is attached, so button states are computed
                            // when the popup first opens.
                            tv_buy_count?.text = buyCount.toString()

                            tv_confirm?.setOnClickListener {
                                dlgSelectBuyCount?.dismiss()
                                // A missing cached user_info sends the user to login; the popup is
                                // already dismissed, so the user must tap buy again after logging
                                // in.
                                if (CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR) == null) {
                                    startActivity(Intent(_mActivity, LoginActivity::class.java))
                                } else {
                                    // Without loaded goods and merchant, confirm only closes the
                                    // popup.
                                    if (goods != null && merchant != null) {
                                        startFragment(SubmitOrderFgt.newInstance(this@GoodsDetailFgt.isGroup, selectedGroupId, goods!!, merchant!!, buyCount))
                                    }
                                }
                            }
                        }

                    })
                    .setAnimationStyle(R.style.AnimBottom)
                    .setBackgroundDimEnable(true)
                    .setOutsideTouchable(true)
                    .setWidth(ScreenUtils.getScreenWidth())
                    .apply()
        }
        // Anchored at the bottom of the root view and sized to the full screen width set above.
        dlgSelectBuyCount?.showAtLocation(view?.rootView, Gravity.BOTTOM, 0, 0)
    }

    // 已有多少人参团
    private fun showGroupedDlg() {
        // Built on first use only; group lists that arrive later do not update the sheet.
        if (allGroupedDlg == null) {
            allGroupedDlg = BottomSheetDialog(_mActivity)
            val dlgView = LayoutInflater.from(_mActivity).inflate(R.layout.dlg_already_grouped, null)
            val listView = dlgView.findViewById<ListView>(R.id.list_view)
            listView.adapter = allGroupedApt
            allGroupedApt.setDatas(groupList)
            allGroupedDlg?.setContentView(dlgView)
        }
        allGroupedDlg?.show()
    }

    private fun showNavDlg() {
        // Navigation needs both coordinates; without them the tap does nothing.
        if (merchant?.longitude != null && merchant?.latitude != null) {
            MapUtil.openMapDirection(_mActivity, "", "", "", merchant?.longitude!!, merchant?.latitude!!, merchant?.address, "同城拼好店")
        }
    }

    /**
     * No dialog is shown when the merchant has no phone. The dialog cannot be dismissed by back or
     * outside taps, only by its two buttons, and the positive one opens the dialer with the
     * number.
     */
    private fun showCallDlg() {
        val phone = merchant?.contactPhone

        if (phone != null) {
            AlertDialog.Builder(_mActivity)
                    .setTitle("呼叫")
                    .setMessage(phone)
                    .setCancelable(false)
                    .setNegativeButton("取消") { dlg, _ -> dlg.dismiss() }
                    .setPositiveButton("确定") { dlg, _ ->
                        startActivity(IntentUtils.getDialIntent(phone))
                        dlg.dismiss()
                    }
                    .show()
        }
    }

    /**
     * All three refund tags open the same static layout, whichever tag was tapped.
     */
    private fun showEquityDlg() {
        AlertDialog.Builder(_mActivity)
                .setView(R.layout.dlg_equity)
                .setCancelable(true)
                .show()
    }

    companion object {
        const val ARGS_GOODS_ID = "goods_id"

        @JvmStatic
        fun newInstance(goodsId: Int): GoodsDetailFgt {
            return GoodsDetailFgt().apply {
                arguments = Bundle().apply {
                    putInt(ARGS_GOODS_ID, goodsId)
                }
            }
        }
    }
}
