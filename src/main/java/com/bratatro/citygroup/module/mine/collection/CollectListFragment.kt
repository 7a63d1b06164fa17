/*
 * Shows the user's collected goods in a refreshable, paged list and lets them open or delete an
 * entry. initView builds the adapter, subscribes to the view model's LiveData streams, wires swipe
 * refresh and load-more to the view model, and finally requests the first page using the cached
 * position. Deleting takes two steps: the tapped row index is stored in deletePosition, the view
 * model sends the request, and the collect observer removes that row once a result arrives.
 */
package com.bratatro.citygroup.module.mine.collection

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.baidu.location.BDLocation
import com.bratatro.citygroup.R
import com.bratatro.citygroup.adapter.GoodsApt
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.module.goods.detail.GoodsDetailFgt
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.request.NetworkError
import com.github.carecluse.superutil.CacheMemoryUtils
import kotlinx.android.synthetic.main.fgt_collect.view.*

class CollectListFragment : BaseFragment() {
    private lateinit var adapter: GoodsApt
    // Row index of the latest delete tap, read later by the collect observer to know which row to
    // drop; null until a delete is tapped.
    private var deletePosition: Int? = null
    private var location: Location? = null
    // Built on first access through a factory that passes the repository singleton and the
    // application, so the provider hands back the same instance for this fragment's scope.
    private val viewModel: CollectionViewModel by lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(modelClass: Class<T>): T =
                CollectionViewModel(MineRepository.getInstance(),
                    BaseApplication.getInstance()) as T
        }).get(CollectionViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fgt_collect, container, false)
    }

    override fun initView(view: View) {
        initToolbar("我的收藏")
        adapter = GoodsApt(R.layout.item_collect)
        adapter.bindToRecyclerView(view.rv_collect)
        adapter.setOnItemClickListener { _, _, position ->
            val goods = adapter.data[position]
            startFragment(GoodsDetailFgt.newInstance(goods.goodsId!!))
        }
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                // Tapping the content child opens the details page, falling back to goods id 0
                // when the item or its id is null.
                R.id.content -> {
                    val goods = adapter.getItem(position)
                    startFragment(GoodsDetailFgt.newInstance(goods?.goodsId ?: 0))
                }
                R.id.tv_delete_collect->{
                    deletePosition = position
                    // A null item or id sends 0 as the goods id.
                    viewModel.requestDeleteCollect(adapter.getItem(position)?.goodsId ?:0)
                }
            }
        }
        // Each emission is appended through addNewData, and the label is then recomputed from the
        // adapter's size, so the count shown always matches the rows listed, even when the
        // emission is null.
        viewModel.collections.observe(this, Observer {
            it?.let { result ->
                adapter.addNewData(result)
            }
            view.tv_collection_number.text = getString(R.string.total_number_collection, adapter.data.size)
        })
        viewModel.refresh.observe(this, Observer {
            it?.let {status->
                view.sl_refresh_collect.isRefreshing = status == Status.REFRESH
                when (status) {
                    Status.REFRESH_SUCCESS -> adapter.setWaitRefresh(true)
                    Status.LOAD_MORE_SUCCESS -> adapter.loadMoreComplete()
                    Status.LOAD_MORE_END -> adapter.loadMoreEnd()
                    Status.LOAD_MORE_FAILED -> adapter.loadMoreFail()
                }
            }
        })
        viewModel.networkState.observe(this, Observer {
            NetworkError.error(_mActivity, it?.throwable)
        })
        viewModel.collectStatus.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity,it)
        })
        viewModel.collect.observe(this, Observer {
            // Checks that the stored index is still in range; for example, with 3 rows and
            // deletePosition 3 nothing is removed and the count is left unchanged.
            if (deletePosition !=null&& deletePosition!!<adapter.data.size){
                adapter.remove(deletePosition!!)
                view.tv_collection_number.text = getString(R.string.total_number_collection, adapter.data.size)
            }
        })
        view.sl_refresh_collect.setOnRefreshListener { viewModel.refresh() }
        adapter.setOnLoadMoreListener({ viewModel.loadMore() }, view.rv_collect)
        // Reads the position cached in memory under the key "location"; when nothing is cached,
        // both coordinates are passed on as null.
        val location = CacheMemoryUtils.getInstance().get("location") as BDLocation?
        viewModel.requestCollections(location?.longitude,location?.latitude)
    }

    companion object {
        @JvmStatic
        fun newInstance(): CollectListFragment = CollectListFragment()
    }

}
