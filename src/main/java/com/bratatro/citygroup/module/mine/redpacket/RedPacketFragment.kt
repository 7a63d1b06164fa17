/*
 * Shows the user's red packets, either the current list or the history list chosen by the
 * "isHistory" argument, in a paged RecyclerView backed by RedPaperViewModel. initView wires the
 * view model's LiveData to the adapter, the refresh spinner, the header and the current city, then
 * starts the first load. In current mode it also asks for location permission; on a usable fix,
 * the Baidu listener caches the location, reloads the available packets and reverse-geocodes the
 * coordinates, and the address observer publishes a CityChangeEvent. RedPacketEvent messages from
 * EventBus can add or remove the header that links to InsertRedPacketFragment.
 */
package com.bratatro.citygroup.module.mine.redpacket

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.chad.library.adapter.base.BaseQuickAdapter
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.data.model.Address
import com.bratatro.citygroup.eventbus.ChangeHomeTabEvent
import com.bratatro.citygroup.eventbus.CityChangeEvent
import com.bratatro.citygroup.eventbus.RedPacketEvent
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.permission.HomeLocationRationale
import com.github.carecluse.superutil.CacheMemoryUtils
import com.github.carecluse.superutil.ToastUtils
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RedPacketFragment : BaseFragment() {

    /**
     * Created lazily and scoped to this fragment, so it is first built from initView, after the
     * fragment is attached.
     */
    val viewModel by lazy { ViewModelProviders.of(this).get(RedPaperViewModel::class.java) }

    /**
     * Dereferences view!!, so it must first be touched after onCreateView; it is inflated with the
     * RecyclerView only as parent for layout params and is not attached until added as a header.
     */
    private val headView by lazy { layoutInflater.inflate(R.layout.item_red_packet_head, view!!.findViewById<RecyclerView>(R.id.rv_red_packet), false) }

    val locationClient: LocationClient by lazy { LocationClient(BaseApplication.getInstance()) }

    /**
     * Accepts only GPS, offline and network fixes; any other type returns early and leaves the
     * client running. An accepted fix is handled once and then the client is stopped, so each
     * start() gives at most one handled fix.
     */
    private val locationListener: BDAbstractLocationListener by lazy {
        object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation?) {
                if (location == null) return
                val locType = location.locType
                if (locType != BDLocation.TypeGpsLocation
                        && locType != BDLocation.TypeOffLineLocation
                        && locType != BDLocation.TypeNetWorkLocation)
                    return

                CacheMemoryUtils.getInstance().put("location", location)
                viewModel.requestAvailableRedPacket()
                viewModel.requestAddress(location.longitude, location.latitude)
                locationClient.stop()
            }
        }
    }

    /**
     * Stays false until initView reads the arguments, so nothing before initView may rely on it.
     */
    private var isHistory: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fgt_red_packet, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before initView, so the listener is registered before requestLocation can start the
        // client.
        initLocation()
    }

    private lateinit var adapter: RedPacketApt

    override fun initView(view: View) {
        // newInstance sets no arguments, so a missing bundle or key means current mode.
        isHistory = arguments?.getBoolean("isHistory", false) ?: false
        initToolbar(if (isHistory) "历史红包" else "我的红包")
        adapter = RedPacketApt(if (isHistory) R.layout.item_red_packet_out_time_list else R.layout.item_red_packet_list).apply {
            bindToRecyclerView(view.findViewById(R.id.rv_red_packet))
            // Load-more calls only loadMoreRedPaperInfo; whether paging is done, complete or
            // failed comes back through the refresh observer.
            setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener { viewModel.loadMoreRedPaperInfo() }, view.findViewById(R.id.rv_red_packet))
            setOnItemChildClickListener { _, v, _ ->
                when (v.id) {
                    R.id.bt_use_packet -> {
                        // Pops this fragment first, then asks the home screen to switch to tab 0.
                        pop()
                        //switch to the first home tab
                        EventBus.getDefault().post(ChangeHomeTabEvent(0))
                    }
                }
            }
        }

        // The history footer, the header and the available-packet query exist only in current
        // mode.
        if (!isHistory) {
            adapter.addFooterView(layoutInflater.inflate(R.layout.item_red_packet_footer, view.findViewById(R.id.rv_red_packet), false).apply {
                setOnClickListener { startFragment(RedPacketFragment.newHistoryInstance()) }
            })

            headView.setOnClickListener { startFragment(InsertRedPacketFragment.newInstance()) }
            viewModel.availableRedPacket.observe(this@RedPacketFragment, Observer {
                if (!it.isNullOrEmpty()) {
                    // Checking headerLayoutCount stops the same headView from being added twice
                    // when the list is reported non-empty again.
                    if (adapter.headerLayoutCount == 0) adapter.addHeaderView(headView)
                } else adapter.removeAllHeaderView()
            })
            viewModel.requestAvailableRedPacket()
        }
        viewModel.address.observe(this, Observer {
            if (it == null) return@Observer
            // Falls back to the fixed default city both when the address is out of service and
            // when it is in service but city is null; e.g. inService=true with a city name uses
            // that name.
            val city = if (!it.inService) "合肥市" else it.city ?: "合肥市"
            CacheMemoryUtils.getInstance().put("current_city", city)
            EventBus.getDefault().post(CityChangeEvent(Address.City(city)))
        })

        viewModel.redPackets.observe(this, Observer {
            if (it != null) adapter.addNewData(it)
        })

        viewModel.refresh.observe(this, Observer {
            if (it == null) return@Observer
            // The spinner shows only while the status is REFRESH; every other status, including
            // failures, hides it.
            view.findViewById<SwipeRefreshLayout>(R.id.sl_refresh_red_packet).isRefreshing = it == Status.REFRESH
            when (it) {
                Status.REFRESH_SUCCESS -> adapter.setWaitRefresh(true)
                Status.LOAD_MORE_SUCCESS -> adapter.loadMoreComplete()
                Status.LOAD_MORE_END -> adapter.loadMoreEnd()
                Status.LOAD_MORE_FAILED -> adapter.loadMoreFail()
                else -> {}
            }
        })
        // Every network state is passed on, even when the throwable is null or the state itself is
        // null.
        viewModel.networkState.observe(this, Observer { NetworkError.error(_mActivity, it?.throwable) })

        view.findViewById<SwipeRefreshLayout>(R.id.sl_refresh_red_packet).setOnRefreshListener { viewModel.refreshRedPaperInfo() }
        registerEvent()
        // Location is requested after registerEvent and only in current mode, so history mode
        // never sets the city.
        if (!isHistory) requestLocation()
        viewModel.requestRedPaperInfo(isHistory)
    }

    /**
     * initialize LocationClient
     * it is started by [requestLocation] once the permission is granted
     */
    private fun initLocation() {
        val option = LocationClientOption()
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy //设置定位模式
        option.coorType = "bd09ll"  //设置返回经纬度坐标类型
        // With a span of 0 and the stop() in the listener, each start() asks for one fix, not a
        // stream.
        option.scanSpan = 0//设置发起定位请求的间隔
        option.openGps = true  // 设置是否使用gps
        option.SetIgnoreCacheException(true)
        option.setEnableSimulateGps(true)
        locationClient.setLocOption(option)
        locationClient.registerLocationListener(locationListener)
    }

    private fun requestLocation() {
        // If granted, location starts; if denied, a toast shows, and if the permission is denied
        // permanently, a dialog offers the settings screen.
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.LOCATION)
                .rationale(HomeLocationRationale())
                .onGranted { _ -> locationClient.start() }
                .onDenied {
                    ToastUtils.showShortToast(R.string.error_location)
                    if (AndPermission.hasAlwaysDeniedPermission(this, it)) showSettingDlg()
                }.start()
    }

    private fun showSettingDlg() {
        context?.let {
            // Not cancelable, so the user must choose: the positive button opens the app's
            // permission settings, and returning only shows a toast, without asking for location
            // again.
            AlertDialog.Builder(it).setCancelable(false)
                    .setTitle(R.string.location_fail_title)
                    .setMessage(R.string.location_fail_msg)
                    .setPositiveButton(R.string.reauthorization) { dlg, _ ->
                        dlg.dismiss()
                        AndPermission.with(this)
                                .runtime()
                                .setting()
                                .onComeback {
                                    ToastUtils.showShortToast("返回设置界面")
                                }
                                .start()
                    }
                    .setNegativeButton(R.string.refuse, null)
                    .show()
        }
    }

    override fun onDestroy() {
        // Stops and unregisters the listener before super, so no late fix reaches a destroyed
        // fragment.
        locationClient.stop()
        locationClient.unRegisterLocationListener(locationListener)
        super.onDestroy()
    }

    /**
     * Delivered on the main thread because the handler changes the adapter's header views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRedPacketChange(event: RedPacketEvent) {
        // A non-empty list reloads the available packets, and the availableRedPacket observer then
        // decides the header. An empty list removes the header right away.
        if (!event.list.isNullOrEmpty()) {
            viewModel.requestAvailableRedPacket()
            return
        }
        adapter.removeAllHeaderView()
    }

    companion object {
        @JvmStatic
        fun newInstance() = RedPacketFragment()

        @JvmStatic
        fun newHistoryInstance() = RedPacketFragment().apply {
            // The key must match the "isHistory" key read in initView.
            arguments = Bundle().apply { putBoolean("isHistory", true) }
        }
    }
}
