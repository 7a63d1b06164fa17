/*
 * Shows one tab of the order list as a RecyclerView fed by OrderListViewModel, with swipe refresh
 * and load more. initView first wires the adapter and its click and load-more listeners. It then
 * observes the view model's order data, refresh and load status, and network errors. Last, it
 * requests the first page using the status code derived from the "index" argument. Taps on a row
 * open its detail, and taps on the control label are dispatched by their text to coupon, payment,
 * share or goods detail screens.
 */
package com.bratatro.citygroup.module.order.list

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.Order
import com.bratatro.citygroup.module.goods.detail.GoodsDetailFgt
import com.bratatro.citygroup.module.order.coupon.CouponFragment
import com.bratatro.citygroup.module.order.detail.OrderDetailFragment
import com.bratatro.citygroup.module.order.pay.OnlinePayFgt
import com.bratatro.citygroup.repository.OrderInfoRepository
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.share.ShareWeiXinModel
import com.bratatro.citygroup.utilitie.utils.MoneyTextUtil
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

class OrderListFragment : BaseFragment() {

    /**
     * The inline factory lets the view model receive the repository singleton and the application;
     * ViewModelProviders returns an existing instance for this fragment when there is one, so the
     * factory runs only when none exists yet.
     */
    private val viewModel: OrderListViewModel by lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return OrderListViewModel(OrderInfoRepository.getInstance(),
                        BaseApplication.getInstance()) as T
            }
        }).get(OrderListViewModel::class.java)
    }

    private lateinit var adapter: OrderListAdapter

    /**
     * Built on first use, which is the "邀请好友" tap; the cast requires the hosting activity to be a
     * BaseActivity.
     */
    private val shareModel: ShareWeiXinModel
            by lazy {
                ShareWeiXinModel(object : UMShareListener {
                    override fun onResult(platform: SHARE_MEDIA?) {

                    }

                    override fun onCancel(platform: SHARE_MEDIA?) {

                    }

                    override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {

                    }

                    override fun onStart(platform: SHARE_MEDIA?) {
                    }

                }, _mActivity as BaseActivity)
            }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            = inflater.inflate(R.layout.fgt_order_list, container, false)

    override fun initView(view: View) {
        adapter = OrderListAdapter()
        adapter.bindToRecyclerView(view.findViewById(R.id.rv_order_list))
        adapter.setOnItemClickListener { _, _, position ->
            startFragment(OrderDetailFragment.newInstance(adapter.getItem(position)!!.orderNo))
        }
        // Only the control label is registered as a child click in the adapter; the TextView and
        // null checks guard the cast and a position with no item.
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view is TextView) {
                val order = adapter.getItem(position)
                if (order != null) {
                    clickControlView(order, view)
                }
            }
        }
        // Load more only asks the view model for the next page; the result arrives through the
        // order and orderRefresh observers below.
        adapter.setOnLoadMoreListener({
            viewModel.loadMoreOrderInfo()
        }, view.findViewById(R.id.rv_order_list))
        viewModel.apply {
            // Observers already registered for this fragment are removed first, so re-running
            // initView with the retained view model does not register each observer twice.
            removeObserves(this@OrderListFragment)
            order.observe(this@OrderListFragment, Observer {
                if (it != null) {
                    adapter.addNewData(it)
                }
            })
            orderRefresh.observe(this@OrderListFragment, Observer {
                if (it != null) {
                    // The refresh spinner shows only while the status is REFRESH; any other
                    // status, including REFRESH_SUCCESS and the load-more states, hides it.
                    view.findViewById<SwipeRefreshLayout>(R.id.sl_refresh_order).isRefreshing = it == Status.REFRESH
                    // Load-more states map onto the adapter's footer calls; REFRESH and any other
                    // status need no adapter call here.
                    when (it) {
                        Status.REFRESH_SUCCESS -> adapter.setWaitRefresh(true)
                        Status.LOAD_MORE_SUCCESS -> adapter.loadMoreComplete()
                        Status.LOAD_MORE_END -> adapter.loadMoreEnd()
                        Status.LOAD_MORE_FAILED -> adapter.loadMoreFail()
                        else -> {
                        }
                    }
                }
            })
            orderNetworkState.observe(this@OrderListFragment, Observer {
                // Every network state emission is passed to NetworkError.error with its throwable,
                // which is null when the emission itself is null.
                NetworkError.error(_mActivity, it?.throwable)
            })
        }
        view.findViewById<SwipeRefreshLayout>(R.id.sl_refresh_order).setOnRefreshListener {
            viewModel.refreshOrderInfo()
        }
        // Only this first request carries the tab's status code; refreshOrderInfo and
        // loadMoreOrderInfo are called later with no status argument.
        viewModel.requestOrderInfo(getOrderStatus())
    }

    private fun clickControlView(order: Order, control: TextView) {
        // Matches on the label the row shows, which is column 1 of Order.ORDER_STATUS_DATA; a
        // label not listed here makes the tap do nothing.
        when (control.text) {
            "去使用" -> {
                startFragment(CouponFragment.newInstance(order.orderNo ?: ""))
            }
            "去付款" -> {
                // Payment opens only while leftTime is still positive; once the countdown has
                // reached zero, the tap is ignored.
                if (order.leftTime > 0) {
                    startFragment(OnlinePayFgt.newInstance(order.orderNo ?: ""))
                }
            }
            "邀请好友" -> {
                shareModel.show(ShareWeiXinModel.ShareData().apply {
                    // The title joins a fixed prefix, totalAmount formatted by getNoZeroText, "元"
                    // and the goods name, with an empty string when goods info is missing.
                    title = "老板不在偷偷卖，${MoneyTextUtil.getNoZeroText(order.totalAmount)}元${order.goodsInfo?.goodsName ?: ""}"
                    groupId = order.groupInfo?.groupId
                    goodsId = order.goodsInfo?.goodsId
                    userId = OrderInfoRepository.getUserId()
                    imageUrl = order.goodsInfo?.url
                })
            }

            "再次购买" -> {
                // A missing goods info falls back to goods id 0, the same as in the "商品详情" case.
                startFragment(GoodsDetailFgt.newInstance(order.goodsInfo?.goodsId ?: 0))
            }
            "商品详情" -> {
                startFragment(GoodsDetailFgt.newInstance(order.goodsInfo?.goodsId ?: 0))
            }
        }
    }

    /**
     * Maps the tab "index" argument 0 to 4 onto status codes 1 to 5, so index 2 requests status 3;
     * a missing argument or any other index gives 0.
     */
    private fun getOrderStatus() = when (arguments?.getInt("index")) {
        0 -> 1
        1 -> 2
        2 -> 3
        3 -> 4
        4 -> 5
        else -> 0
    }
}
