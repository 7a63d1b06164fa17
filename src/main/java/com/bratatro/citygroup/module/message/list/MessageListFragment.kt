/*
 * Shows one kind of message list, chosen by the "type" argument set in newInstance, in a
 * swipe-refresh RecyclerView with load-more paging. initView wires up the adapter, registers
 * observers on the view model's three LiveData streams and hooks pull-to-refresh and load-more to
 * the view model. Only then does it call requestMessages, so the first Listing reaches observers
 * that are already attached. Tapping a row opens the order detail for that message's orderNo.
 */
package com.bratatro.citygroup.module.message.list

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.module.order.detail.OrderDetailFragment
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.request.NetworkError

class MessageListFragment : BaseFragment() {
    private lateinit var adapter: MessageAdapter
    /**
     * The factory ignores modelClass and always builds a MessageListViewModel, and the lazy
     * delegate creates it on first use in initView.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return MessageListViewModel(MineRepository.getInstance(), BaseApplication.getInstance()) as T
            }
        }).get(MessageListViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fgt_group_message, container, false)
    }

    override fun initView(view: View) {
        initToolbar(if (arguments?.getInt("type") == 1) "拼单消息" else "订单消息")
        adapter = MessageAdapter(arguments?.getInt("type") ?: 1)
        adapter.bindToRecyclerView(view.findViewById(R.id.rv_message))

        // getItem returns null for an out-of-range position, and in that case a null orderNo is
        // passed on.
        adapter.setOnItemClickListener { _, _, position -> startFragment(OrderDetailFragment.newInstance(adapter.getItem(position)?.orderNo)) }

        viewModel.messages.observe(this, Observer { adapter.addNewData(it ?: return@Observer) })
        viewModel.refresh.observe(this, Observer { it ?: return@Observer
            // The spinner stays on only while the status is REFRESH, and every other status,
            // success or failure, turns it off.
            view.findViewById<SwipeRefreshLayout>(R.id.sl_refresh_message).isRefreshing = it == Status.REFRESH
            when (it) {
                Status.REFRESH_SUCCESS -> adapter.setWaitRefresh(true)
                Status.LOAD_MORE_SUCCESS -> adapter.loadMoreComplete()
                Status.LOAD_MORE_END -> adapter.loadMoreEnd()
                Status.LOAD_MORE_FAILED -> adapter.loadMoreFail()
            }
        })
        viewModel.networkState.observe(this, Observer { NetworkError.error(_mActivity, it?.throwable) })

        view.findViewById<SwipeRefreshLayout>(R.id.sl_refresh_message).setOnRefreshListener { viewModel.refresh() }
        adapter.setOnLoadMoreListener({ viewModel.loadMore() }, view.findViewById(R.id.rv_message))

        viewModel.requestMessages(arguments?.getInt("type") ?: 1)
    }

    companion object {
        @JvmStatic
        fun newInstance(type: Int) = MessageListFragment().apply { arguments = Bundle().apply { putInt("type", type) } }
    }
}
