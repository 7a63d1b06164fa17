/*
 * Drives a home screen that locates the device, turns that position into a service city through
 * HomeViewModel, and loads banners, category labels, merchant listings and red-packet state for
 * that city. User clicks, location callbacks and event-bus handlers call request methods on the
 * view model, and the LiveData observers attached in requestListeners write the results into the
 * views. The address, location and header fields hold state that the click handlers,
 * pull-to-refresh and paging read when they send new requests, and the current city is also stored
 * in the memory cache under "current_city". The location client is configured in onCreate,
 * observers are attached in initView before the first banner and location requests, and the client
 * starts only after the location permission is granted.
 */
package com.bratatro.citygroup.module.home

import com.chad.library.adapter.base.entity.MultiItemEntity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.base.SimpleTitleWebActivity
import com.bratatro.citygroup.data.model.Address
import com.bratatro.citygroup.data.model.Category
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.data.model.ShopGoods
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.eventbus.CityChangeEvent
import com.bratatro.citygroup.eventbus.RedPacketEvent
import com.bratatro.citygroup.eventbus.UserInfoChangeEvent
import com.bratatro.citygroup.module.goods.detail.GoodsDetailFgt
import com.bratatro.citygroup.module.goods.merchant.MerchantApt
import com.bratatro.citygroup.module.goods.merchant.MerchantInfoFgt
import com.bratatro.citygroup.module.home.choosecity.ChooseCityFgt
import com.bratatro.citygroup.module.home.search.SearchFgt
import com.bratatro.citygroup.module.mine.login.LoginActivity
import com.bratatro.citygroup.module.mine.redpacket.RedPacketFragment
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.Constants
import com.bratatro.citygroup.utilitie.glide.BannerGlideImageLoader
import com.bratatro.citygroup.utilitie.permission.HomeLocationRationale
import com.github.carecluse.superutil.CacheDoubleUtils
import com.github.carecluse.superutil.CacheMemoryUtils
import com.github.carecluse.superutil.ToastUtils
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission
import com.youth.banner.Banner

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @describe 首页
 */
class HomeFgt : BaseFragment(), View.OnClickListener {

    /**
     * List header holding the banner, category labels and not-in-service notice; it is lateinit,
     * so reading it before initView assigns it throws.
     */
    private lateinit var header: View

    /**
     * Routes clicks from the six views registered at the end of initView; ids not listed here are
     * ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_location -> {
                //选择城市
                startFragment(ChooseCityFgt.newInstance(address))
            }
            R.id.tv_open_shop -> {
                //开通商家
                val intent = Intent(_mActivity, SimpleTitleWebActivity::class.java)
                // The web activity reads the page to show from the "url" extra; the same key is
                // used for banner links.
                intent.putExtra("url", Constants.OPEN_STORE_URL)
                startActivity(intent)
            }
            // Hides the new-user login prompt only until the next onSupportVisible, which sets its
            // visibility again from the cached user.
            R.id.iv_close_new_user_login -> {
                //关闭登录红包
                view?.findViewById<RelativeLayout>(R.id.rl_new_user_login)?.visibility = View.GONE
            }
            R.id.iv_new_user_login -> {
                //去登录，一键领取红包
                startActivity(Intent(_mActivity, LoginActivity::class.java))
            }
            // Only sends the request; the result comes back through the insertRedPacket and
            // insertRedPacketStatus observers.
            R.id.iv_new_red_packet -> {
                //领取红包
                viewModel.insertUserRedPaper()
            }
            R.id.fl_search -> {
                //搜索
                startFragment(SearchFgt.newInstance(address.city))
            }
        }
    }

    /**
     * Last usable position from the location listener; null until one arrives, so merchant
     * requests made before then pass null coordinates.
     */
    private var location: BDLocation? = null
    /**
     * Scoped to this fragment, so every observer and request in this class shares one view model
     * instance.
     */
    private val viewModel: HomeViewModel by lazy {
        ViewModelProviders.of(this).get(HomeViewModel::class.java)
    }
    /**
     * Multi-type adapter that shows merchant rows and goods rows in one list under the header.
     */
    private val merchantApt: MerchantApt by lazy {
        MerchantApt(null)
    }
    private val categoryApt: CategoryApt by lazy {
        CategoryApt()
    }

    /**
     * Current city state; replaced by each address result and edited in place by city changes and
     * location failure.
     */
    private var address:Address = Address()


    companion object {
        @JvmStatic
        fun newInstance() = HomeFgt()
    }

    /**
     * Location setup must run here, before initView calls requestLocation, because starting the
     * client needs its options and listener in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerEvent()
        initLocation()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fgt_homer, container, false)
    }

    /**
     * Banner autoplay follows the resume/pause cycle so it does not keep scrolling while the
     * fragment is paused.
     */
    override fun onResume() {
        super.onResume()
        header.findViewById<Banner>(R.id.banner)?.startAutoPlay()
    }

    override fun onPause() {
        header.findViewById<Banner>(R.id.banner)?.stopAutoPlay()
        super.onPause()
    }

    /**
     * Stops the client and removes the listener registered in initLocation.
     */
    override fun onDestroy() {
        locationClient.stop()
        locationClient.unRegisterLocationListener(locationListener)
        super.onDestroy()
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Shows the login prompt only when no "user_info" entry is cached, meaning no user is
        // logged in.
        view?.findViewById<RelativeLayout>(R.id.rl_new_user_login)?.visibility = if (CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR) == null) View.VISIBLE else View.GONE
    }

    /**
     * Builds the list, wires listeners, attaches observers, then sends the banner request and
     * starts locating.
     */
    override fun initView(view: View) {
        header = layoutInflater.inflate(R.layout.header_home, view.findViewById<SwipeRefreshLayout>(R.id.refresh_layout), false)

        merchantApt.setHeaderView(header)
        merchantApt.setEmptyView(R.layout.layout_empty, view.findViewById<RecyclerView>(R.id.recycler_view))
        // Keeps the header visible when the list shows its empty view.
        merchantApt.setHeaderAndEmpty(true)
        merchantApt.bindToRecyclerView(view.findViewById(R.id.recycler_view))

        //标签
        header.findViewById<RecyclerView>(R.id.rv_label)?.layoutManager = LinearLayoutManager(_mActivity, LinearLayoutManager.HORIZONTAL, false)
        // Only sets the label adapter once, so a rebuilt view does not get a second listener.
        if (header.findViewById<RecyclerView>(R.id.rv_label).adapter == null) {

            // Marks the tapped label and reloads merchants for it; the "全部" entry added by the
            // category observer sends labelId -1.
            categoryApt.setOnItemClickListener { _, _, position ->
                categoryApt.onItemClick(position)
                viewModel.requestMerchantList(address.city,categoryApt.data[position].labelId, location?.longitude, location?.latitude)
            }
            header.findViewById<RecyclerView>(R.id.rv_label).adapter = categoryApt
        }

        //零食推荐，商品
        merchantApt.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                // Row type decides the cast: cl_goods lives on goods rows and ll_go_merchant on
                // merchant rows, and the ids are asserted non-null.
                R.id.cl_goods -> startFragment(GoodsDetailFgt.newInstance((merchantApt.data[position] as Goods).goodsId!!))
                R.id.ll_go_merchant -> startFragment(MerchantInfoFgt.newInstance((merchantApt.data[position] as ShopGoods).merchantId!!))
            }
        }

        // Paging is handled by the view model; the adapter's end or fail state is set later by the
        // refreshState observer.
        merchantApt.setOnLoadMoreListener({
            viewModel.requestLoadMore()
        }, view.findViewById(R.id.recycler_view))

        // Pull-to-refresh reloads categories, and the category observer then reloads the merchant
        // list.
        view.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.setOnRefreshListener {
            viewModel.requestCategory(address.city)
        }

        view.findViewById<TextView>(R.id.tv_location)?.setOnClickListener(this)
        view.findViewById<FrameLayout>(R.id.fl_search)?.setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_open_shop)?.setOnClickListener(this)
        view.findViewById<View>(R.id.iv_close_new_user_login)?.setOnClickListener(this)
        view.findViewById<ImageView>(R.id.iv_new_user_login)?.setOnClickListener(this)
        view.findViewById<AppCompatImageView>(R.id.iv_new_red_packet)?.setOnClickListener(this)

        // Observers are attached before the requests below so no result arrives without a
        // listener.
        requestListeners()
        viewModel.requestBanner()
        requestLocation()
    }

    private fun requestListeners() {
        with(viewModel) {
            //地址
            addressStatus.observe(this@HomeFgt, Observer {
                NetworkError.statusWithProgress(_mActivity, it)
            })
            // Runs when the view model resolves the location into an address; null results are
            // dropped.
            address.observe(this@HomeFgt, Observer {
                if (it == null) return@Observer
                this@HomeFgt.address = it
                // Outside the service area the notice is shown and the title falls back to "合肥市",
                // as it also does when the city is null.
                if (it.inService) {
                    header.findViewById<TextView>(R.id.tv_not_in_service).visibility = View.GONE
                    view?.findViewById<TextView>(R.id.tv_location)?.text = it.city ?: "合肥市"
                } else {
                    header.findViewById<TextView>(R.id.tv_not_in_service).visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.tv_location)?.text = "合肥市"
                }
                // Same fallback as above, written back into the address so later requests and the
                // cache use it, for example inService false gives "合肥市" whatever city was
                // returned.
                val city = if (!it.inService) "合肥市" else it.city ?: "合肥市"
                it.city = city
                CacheMemoryUtils.getInstance().put("current_city", city)
                viewModel.requestMerchantList(city, null, location?.longitude, location?.latitude)
                //获取分类标签
                viewModel.requestCategory(city)

                // Red packets are only requested for a logged-in user, judged by the cached
                // "user_info".
                if (CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR) != null)
                    viewModel.requestAvailableRedPacket()
            })

            //广告
            bannerStatus.observe(this@HomeFgt, Observer {
                if (it?.throwable != null) {
                    NetworkError.error(context, it.throwable)
                }
            })
            // Sets the search hint every time, but rebuilds the banner only when the list is
            // non-empty.
            banner.observe(this@HomeFgt, Observer {
                //设置搜索框hint
                view?.findViewById<TextView>(R.id.tv_search_hint)?.text = it?.searchHint
                if (it?.banner != null && !it.banner.isEmpty()) {
                    // Tapping a slide opens its appUrl in BannerWebActivity; slides with a blank
                    // URL do nothing.
                    header.findViewById<com.youth.banner.Banner>(R.id.banner).setOnBannerListener { position ->
                        if (!it.banner[position].appUrl.isBlank()) {
                            startActivity(Intent(_mActivity,BannerWebActivity::class.java).apply {
                                putExtra("url",it.banner[position].appUrl)
                            })
                        }
                    }
                    header.findViewById<com.youth.banner.Banner>(R.id.banner).setImageLoader(BannerGlideImageLoader());//设置图片加载器
                    header.findViewById<com.youth.banner.Banner>(R.id.banner).setImages(it.banner)//设置图片资源
                    header.findViewById<com.youth.banner.Banner>(R.id.banner).isAutoPlay(true)
                    // Slides advance every 3000 ms while autoplay runs.
                    header.findViewById<com.youth.banner.Banner>(R.id.banner).setDelayTime(3000)
                    header.findViewById<com.youth.banner.Banner>(R.id.banner).start()
                }
            })

            //标签列表
            categoryStatus.observe(this@HomeFgt, Observer {
                NetworkError.error(_mActivity, it?.throwable)
            })
            // Adds an "全部" label with id -1 at the front of the server labels, then loads
            // merchants for whichever label is selected; with none selected the label is null.
            category.observe(this@HomeFgt, Observer {
                categoryApt.setNewData(it?.toMutableList()?.apply{
                    add(0,Category(-1,"全部",false))
                })
                //请求第一次商品数据
                viewModel.requestMerchantList(this@HomeFgt.address.city,categoryApt.data.firstOrNull { it.isSelected }?.labelId, location?.longitude, location?.latitude)
            })

            // The spinner shows only while the status is REFRESH; success, end and failure
            // statuses drive the adapter's refresh and load-more states.
            refreshState.observe(this@HomeFgt, Observer {
                it?.let {
                    view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = it == Status.REFRESH
                    when (it) {
                        Status.REFRESH_SUCCESS -> merchantApt.setWaitRefresh(true)
                        Status.LOAD_MORE_SUCCESS -> merchantApt.loadMoreComplete()
                        Status.LOAD_MORE_END -> merchantApt.loadMoreEnd()
                        Status.LOAD_MORE_FAILED -> merchantApt.loadMoreFail()
                        else -> {
                        }
                    }
                }
            })


            // Flattens merchants into list rows: each merchant followed by at most its first three
            // goods.
            merchantList.observe(this@HomeFgt, Observer {
                it ?: return@Observer

                val list: MutableList<MultiItemEntity> = ArrayList()
                it.forEach {merchant ->
                    list.add(merchant)
                    merchant.goodsInfos?.let {
                        // The loop still visits every goods item but adds only while count is
                        // positive; a merchant with 5 goods gives 1 merchant row plus 3 goods
                        // rows, 4 rows in all.
                        var count = 3
                        it.forEach { goods ->
                            if (count > 0) {
                                list.add(goods)
                                count--
                            }
                        }
                    }
                }

                // addNewData is the adapter's own method; whether it appends or replaces is
                // decided there, not here.
                merchantApt.addNewData(list)
            })

            //红包
            redPacket.observe(this@HomeFgt, Observer {
                // The red-packet icon shows when at least one packet is available; a null or empty
                // list hides it.
                view?.findViewById<AppCompatImageView>(R.id.iv_new_red_packet)?.visibility = if (!it.isNullOrEmpty()) View.VISIBLE else View.GONE
            })
            // A failed availability request hides the icon rather than leaving it in its last
            // state.
            redPacketStatus.observe(this@HomeFgt, Observer {
                if (it?.status == Status.FAILED)
                    view?.findViewById<AppCompatImageView>(R.id.iv_new_red_packet)?.visibility = View.GONE
            })
            // A successful claim hides the icon, shows a "领取成功" toast and opens the red-packet
            // page.
            insertRedPacket.observe(this@HomeFgt, Observer {
                view?.findViewById<AppCompatImageView>(R.id.iv_new_red_packet)?.visibility = View.GONE
                ToastUtils.showShortToast("领取成功")
                startFragment(RedPacketFragment.newInstance())
            })
            insertRedPacketStatus.observe(this@HomeFgt, Observer {
                NetworkError.statusWithProgress(_mActivity, it)
            })
        }
    }

    /**
     * Asks for the location permission group; on grant the listener takes over, on denial the
     * screen falls back to the default city.
     */
    private fun requestLocation() {
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.LOCATION)
                .rationale(HomeLocationRationale())
                .onGranted { locationClient.start() }
                .onDenied {
                    ToastUtils.showShortToast(R.string.error_location)
                    locationFailed()
                    // When the user has chosen never to be asked again, the dialog below offers to
                    // open the system settings.
                    if (AndPermission.hasAlwaysDeniedPermission(this, it)) {
                        showSettingDlg()
                    }
                }.start()
    }

    /**
     * Non-cancelable dialog; it is skipped when the fragment has no context.
     */
    private fun showSettingDlg() {
        context?.let {
            AlertDialog.Builder(it)
                    .setCancelable(false)
                    .setTitle(R.string.location_fail_title)
                    .setMessage(R.string.location_fail_msg)
                    .setPositiveButton(R.string.reauthorization) { di, _ ->
                        di.dismiss()
                        // Opens the app's permission settings; coming back only shows a toast and
                        // does not retry locating.
                        AndPermission.with(this)
                                .runtime()
                                .setting()
                                .onComeback { ToastUtils.showShortToast("返回设置界面") }
                                .start()
                    }
                    .setNegativeButton(R.string.refuse) { di, _ -> di.dismiss() }
                    .show()
        }

    }

    /**
     * Reacts only when the chosen city differs from the displayed title, then clears the notice,
     * stores the city and reloads categories and red packets; it needs the view to exist because
     * of view!!.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCityChange(event: CityChangeEvent) {
        if (view!!.findViewById<TextView>(R.id.tv_location).text.toString() != event.city.city) {
            header.findViewById<TextView>(R.id.tv_not_in_service)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.tv_location)?.text = event.city.city
            address.city = event.city.city
            CacheMemoryUtils.getInstance().put("current_city",address.city)
            viewModel.requestCategory(address.city)
            viewModel.requestAvailableRedPacket()
        }
    }

    /**
     * Rechecks red packets after a login, but only while the view exists and the event carries a
     * user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogin(event: UserInfoChangeEvent) {
        if (view != null && event.user != null)
            viewModel.requestAvailableRedPacket()
    }

    /**
     * A null or empty list hides the icon; anything else refetches the current availability.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRedPacketChange(event: RedPacketEvent) {
        if (event.list == null || event.list!!.isEmpty()) {
            view?.findViewById<AppCompatImageView>(R.id.iv_new_red_packet)?.visibility = View.GONE
        } else {
            viewModel.requestAvailableRedPacket()
        }
    }

    /**
     * Built from the application instance rather than the activity, so the client is not tied to
     * the activity's context.
     */
    private val locationClient: LocationClient by lazy {
        LocationClient(BaseApplication.getInstance())
    }
    /**
     * Handles each location result; GPS, offline and network fixes count as usable, any other type
     * counts as failure.
     */
    private val locationListener by lazy {
        object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation?) {
                if (null == location) {
                    return
                }
                // A null result returns without calling locationFailed, so the screen waits for a
                // later callback.
                when (location.locType) {
                //当前定位结果
                    BDLocation.TypeGpsLocation,
                    BDLocation.TypeOffLineLocation,
                    BDLocation.TypeNetWorkLocation -> {
                        this@HomeFgt.location = location
                        CacheMemoryUtils.getInstance().put("location",location)
                        //上传定位 更新城市
                        viewModel.requestAddress(location.longitude,location.latitude)
                        // Stopping after the first usable fix means one location per start.
                        locationClient.stop()
                    }

                    else -> {
                        // Any non-fix result switches the screen to the default city.
                        locationFailed()
                    }
                }
            }
        }
    }

    /**
     * Configures the client for high-accuracy positioning with GPS on, then registers the listener
     * that onDestroy removes.
     */
    private fun initLocation() {
        val option = LocationClientOption()
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        // Coordinates delivered to the listener, and passed on to requestAddress and the merchant
        // list, use this coordinate type.
        option.coorType = "bd09ll"
        option.scanSpan = 0
        option.openGps = true //打开gps
        option.SetIgnoreCacheException(true)
        option.setEnableSimulateGps(true)
        locationClient.locOption = option
        locationClient.registerLocationListener(locationListener)
    }

    /**
     * Fallback path: shows the failure notice, sets the city to "合肥市", caches it, updates the
     * title and reloads categories, which in turn reload merchants.
     */
    fun locationFailed(){
        header.findViewById<TextView>(R.id.tv_not_in_service)?.visibility = View.VISIBLE
        header.findViewById<TextView>(R.id.tv_not_in_service)?.text = "定位失败，已为您切换至合肥"
        // Edits the existing address in place, so its other fields keep their previous values.
        address.city= "合肥市"
        CacheMemoryUtils.getInstance().put("current_city",address.city)
        view?.findViewById<TextView>(R.id.tv_location)?.text = address.city
        viewModel.requestCategory(address.city)
    }

}
