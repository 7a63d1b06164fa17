/*
 * Shows the paged withdraw record list. initView binds WithdrawRecordApt to the recycler view,
 * wires pull-to-refresh and load-more to the view model, and observes its record, state and error
 * streams. requestInfo runs last, after every observer is attached, and only then does the view
 * model get a listing to feed them.
 */
package com.bratatro.citygroup.module.mine.withdraw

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
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.request.NetworkError

class WithdrawRecordFragment : BaseFragment() {


    private lateinit var adapter: WithdrawRecordApt

    /**
     * Created on first access. The factory builds the view model from the repository singleton and
     * the application, and ViewModelProviders returns the same instance for as long as this
     * fragment's view model store lives.
     */
    private val viewModel: WithdrawRecordViewModel by lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return WithdrawRecordViewModel(MineRepository.getInstance(), BaseApplication.getInstance()) as T
            }
        }).get(WithdrawRecordViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fgt_withdraw_record, container, false)
    }

    override fun initView(view: View) {
        initToolbar(getString(R.string.cash_record))
        adapter = WithdrawRecordApt()

        adapter.bindToRecyclerView(view.findViewById(R.id.rv_cash_record))
        adapter.setOnLoadMoreListener({
            viewModel.loadMoreInfo()
        }, view.findViewById(R.id.rv_cash_record))
        viewModel.cashRecord.observe(this, Observer {
            it?.let { adapter.addNewData(it) }
        })
        // The swipe spinner shows only while the state is REFRESH. Each load-more state maps to
        // the matching adapter call, REFRESH_SUCCESS sets wait-refresh on the adapter, and other
        // states change nothing else.
        viewModel.refresh.observe(this, Observer {
            it?.let {
                view.findViewById<SwipeRefreshLayout>(R.id.sl_refresh_record).isRefreshing = it == Status.REFRESH
                when (it) {
                    Status.LOAD_MORE_END -> adapter.loadMoreEnd()
                    Status.LOAD_MORE_FAILED -> adapter.loadMoreFail()
                    Status.LOAD_MORE_SUCCESS -> adapter.loadMoreComplete()
                    Status.REFRESH_SUCCESS -> adapter.setWaitRefresh(true)
                }
            }
        })
        // Passes the throwable, which may be null, to NetworkError.error for every network state
        // emitted.
        viewModel.networkState.observe(this, Observer {
            NetworkError.error(_mActivity, it?.throwable)
        })
        view.findViewById<SwipeRefreshLayout>(R.id.sl_refresh_record)
                .setOnRefreshListener {
                    viewModel.refreshInfo()
                }
        viewModel.requestInfo()
    }

}
