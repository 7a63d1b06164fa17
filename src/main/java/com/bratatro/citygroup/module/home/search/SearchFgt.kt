/*
 * Runs a goods-and-merchant search screen with hot keywords, search history and a paged result
 * list. A search can start from the editor action, the search button, a hot or history tag, or the
 * list header. Each path sets searchKeywords and pageNo and then calls search(). search() runs
 * GoodsService.search on the io scheduler and flattens the answer into SearchApt items: SearchType
 * headers, ShopGoods merchants with their goods, and Goods. The type, pageNo and searchKeywords
 * fields carry one search across load-more calls. Hot keywords arrive through the view model's
 * LiveData, while history is read straight from the ObjectBox SearchKeyword box.
 */
package com.bratatro.citygroup.module.home.search

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.baidu.location.BDLocation
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.bratatro.citygroup.R
import com.bratatro.citygroup.api.GoodsService
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.data.model.SearchKeyword
import com.bratatro.citygroup.data.model.SearchType
import com.bratatro.citygroup.data.model.ShopGoods
import com.bratatro.citygroup.module.goods.detail.GoodsDetailFgt
import com.bratatro.citygroup.module.goods.merchant.MerchantInfoFgt
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import com.bratatro.citygroup.widget.FlowLayout
import com.github.carecluse.superutil.CacheMemoryUtils
import com.github.carecluse.superutil.ConvertUtils
import io.objectbox.BoxStore
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Collections

class SearchFgt : BaseFragment() {

    /**
     * Read from the arguments and sent with every search request; it stays null when no arguments
     * were set.
     */
    private var city: String? = null
    /**
     * Last non-empty keyword list delivered by the view model; the change button shuffles this
     * same list in place.
     */
    private var hotSearch: List<String>? = null
    /**
     * Search mode of the current result list, written by search(): 0 is the combined search
     * started from input or tags, 1 the merchant search started by tapping the list header;
     * load-more reuses it.
     */
    private var type: Int = 0
    private val viewModel: SearchViewModel by lazy {
        ViewModelProviders.of(this).get(SearchViewModel::class.java)
    }
    private val searchApt: SearchApt by lazy {
        SearchApt(null)
    }
    /**
     * Page of the latest request; callers reset it to 1, load-more increments it before asking,
     * and a failed later page rolls it back.
     */
    private var pageNo = 1
    /**
     * Keyword of the current search, shown in the SearchType headers and saved to history on every
     * request.
     */
    private var searchKeywords: String = ""
    private var searchDisposable: Disposable? = null

    companion object {
        const val ARGS_CITY = "city"
        @JvmStatic
        fun newInstance(city: String?): SearchFgt {
            val fgt = SearchFgt()
            val bundle = Bundle()
            bundle.putString(ARGS_CITY, city)
            fgt.arguments = bundle
            return fgt
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            city = it.getString(ARGS_CITY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fgt_search_group, container, false)
    }

    /**
     * Observers are registered before the hot keywords are requested, then stored history is drawn
     * once.
     */
    override fun initView(view: View) {
        showSoftInput(view.findViewById(R.id.et_search))
        actionListeners(view)
        requestListeners()
        viewModel.requestKeywords()
        getHistory()
    }

    /**
     * Drops a pending search so its callbacks cannot update the adapter or progress after the view
     * is gone.
     */
    override fun onDestroyView() {
        searchDisposable?.dispose()
        super.onDestroyView()
    }

    override fun onSupportInvisible() {
        hideSoftInput()
        super.onSupportInvisible()
    }

    private fun actionListeners(rootView: View) {
        rootView.findViewById<ImageView>(R.id.iv_back)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                _mActivity.onBackPressed()
            }
        })

        searchApt.bindToRecyclerView(rootView.findViewById(R.id.recycler_view))
        searchApt.emptyView = LayoutInflater.from(_mActivity).inflate(R.layout.layout_empty, null).apply {
            findViewById<TextView>(R.id.tv_message).text = "未找到您要找的商品或店铺，换个关键词试试"
        }
        // Header taps repeat the same keyword as a type 1 search from page 1; the two other ids
        // cast the tapped item to its model, and the !! throws when the id is null.
        searchApt.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.ll_search_header -> {
                    type = 1
                    pageNo = 1
                    search(searchKeywords, 1, 1)
                }
                R.id.ll_go_merchant -> {
                    startFragment(MerchantInfoFgt.newInstance((searchApt.data[position] as ShopGoods).merchantId!!))
                }
                R.id.cl_goods -> {
                    startFragment(GoodsDetailFgt.newInstance((searchApt.data[position] as Goods).goodsId!!))
                }
            }
        }
        searchApt.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                // Because of the pre-increment, the field moves first, so after page 1 this asks
                // for page 2 with the current type.
                search(searchKeywords, type, ++pageNo)
            }
        }, rootView.findViewById(R.id.recycler_view))
        rootView.findViewById<EditText>(R.id.et_search)?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Returning true consumes every editor action, including blank searches, which do
                // nothing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!v.text.toString().isBlank()) {
                        pageNo = 1
                        searchKeywords = rootView.findViewById<EditText>(R.id.et_search).text.toString()
                        search(searchKeywords, 0, 1)
                    }
                }
                return true
            }
        })
        rootView.findViewById<Button>(R.id.btn_search).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!rootView.findViewById<EditText>(R.id.et_search).text.toString().isBlank()) {
                    searchKeywords = rootView.findViewById<EditText>(R.id.et_search).text.toString()
                    pageNo = 1
                    search(searchKeywords, 0, 1)
                }
            }
        })
        rootView.findViewById<TextView>(R.id.tv_change).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (hotSearch.isNullOrEmpty()) {
                    return
                }
                // Old tags are removed before redrawing, because inflateHotSearch only appends.
                Collections.shuffle(hotSearch)
                rootView.findViewById<FlowLayout>(R.id.flow_hot).removeAllViews()
                inflateHotSearch(true, hotSearch!!)
            }
        })
        rootView.findViewById<TextView>(R.id.tv_clear).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The whole history box is loaded only to test that it is non-empty, so the
                // confirm dialog appears only when there is history to clear.
                if (BoxStore.getDefault().boxFor(SearchKeyword::class.java).query().build().find().isNotEmpty()) {
                    AlertDialog.Builder(_mActivity).setMessage("确定清空搜索历史吗？")
                            .setNegativeButton("点错了") { dialog, which ->
                                dialog.dismiss()
                            }
                            .setPositiveButton("确定") { dialog, which ->
                                dialog.dismiss()
                                viewModel.clearHistory()
                                rootView.findViewById<FlowLayout>(R.id.flow_history).removeAllViews()
                            }.show()
                }
            }
        })
    }

    private fun requestListeners() {
        // Request state for the hot keywords is handed to NetworkError, which drives progress
        // display for it.
        viewModel.keywordsStatus.observe(this, Observer<NetworkState> { it -> NetworkError.statusWithProgress(_mActivity, it) })
        viewModel.keywords.observe(this, Observer<List<String>> {
            // A null or empty delivery is ignored, so previously drawn hot tags stay.
            if (!it.isNullOrEmpty()) {
                hotSearch = it
                inflateHotSearch(true, hotSearch!!)
            }
        })
    }

    @SuppressLint("CheckResult")
    private fun getHistory() {
        // Entries whose keyword is null are skipped; with no history the flow layout is left
        // empty.
        val history: List<SearchKeyword> = BoxStore.getDefault().boxFor(SearchKeyword::class.java).query().build().find()
        if (history.isEmpty()) {
            return
        } else {
            val keywordList = ArrayList<String>()
            history.forEach { searchKeyword ->
                searchKeyword.keyword?.let {
                    keywordList.add(it)
                }
            }
            inflateHotSearch(false, keywordList)
        }
    }

    /**
     * Appends one tag per keyword to the hot or history flow layout; if the fragment has no view,
     * nothing is added.
     */
    private fun inflateHotSearch(isHot: Boolean, keywords: List<String>) {
        keywords.forEach { keyword ->
            val textView = createTextView(keyword)
            if (isHot) {
                view?.findViewById<FlowLayout>(R.id.flow_hot)?.addView(textView)
            } else {
                view?.findViewById<FlowLayout>(R.id.flow_history)?.addView(textView)
            }
        }

    }

    /**
     * Builds one 14sp tag with 8dp/4dp padding. Clicking it puts the keyword in the field with the
     * cursor at the end, then starts a type 0 search from page 1.
     */
    private fun createTextView(keyword: String): TextView {
        return TextView(context).apply {
            text = keyword
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(ContextCompat.getColor(_mActivity, R.color.black_23))
            setPadding(ConvertUtils.dp2px(8f), ConvertUtils.dp2px(4f), ConvertUtils.dp2px(8f), ConvertUtils.dp2px(4f))
            setBackgroundResource(R.drawable.topic_tag_selector)
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    searchKeywords = keyword
                    this@SearchFgt.pageNo = 1
                    view?.findViewById<EditText>(R.id.et_search)?.setText(keyword)
                    view?.findViewById<EditText>(R.id.et_search)?.setSelection(keyword.length)
                    search(keyword, 0, 1)
                }
            })
        }
    }

    @SuppressLint("CheckResult")
    private fun search(name: String, type: Int, pageNo: Int, pageSize: Int = 10) {
        this.type = type
        // The full-screen progress shows only for a first page, since later pages use the
        // adapter's load-more footer.
        if (pageNo == 1) {
            (_mActivity as BaseActivity).showProgress()
        }
        // The keyword is saved on every call, including load-more pages.
        viewModel.saveKeyword(searchKeywords)
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.visibility = View.VISIBLE

        // With no cached location, null longitude and latitude are sent.
        val location = CacheMemoryUtils.getInstance().get("location") as BDLocation?

        // A running request of an earlier search or page is dropped.
        searchDisposable?.dispose()
        // The subscription is kept in searchDisposable so a later search or onDestroyView can
        // cancel it.
        searchDisposable = RetrofitManager.retrofit.create(GoodsService::class.java).search(location?.longitude, location?.latitude, name, city, type, pageNo, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            val merchants = result.merchants
                            val goods = result.goods
                            // Only later pages change the load-more footer. Empty results end
                            // paging, and a type 0 search also ends after any later page; only
                            // type 1 pages with data keep paging open.
                            if (pageNo != 1) {
                                if (merchants.isEmpty() && goods.isEmpty()) {
                                    searchApt.loadMoreEnd()
                                } else if (type == 0 && pageNo != 1) {
                                    searchApt.loadMoreEnd()
                                } else {
                                    searchApt.loadMoreComplete()
                                }
                            }
                            val list: MutableList<MultiItemEntity> = mutableListOf()
                            // Merchants are listed on every page of a type 1 search, but only on
                            // page 1 of a type 0 search. Example: type 0, page 1, two merchants
                            // with five goods each and four goods gives header, m1, 3 goods, m2, 3
                            // goods, header, 4 goods, which is 13 items.
                            if (type == 1 || (type == 0 && pageNo == 1)) {
                                if (merchants.isNotEmpty()) {
                                    if (pageNo == 1) {
                                        list.add(SearchType(1, searchKeywords))
                                    }
                                    merchants.forEach { item ->
                                        list.add(item)
                                        // at most three goods are shown under each merchant
                                        var i = 3
                                        // return@forEach only skips the current element, so the
                                        // loop still visits every goodsInfo but adds nothing after
                                        // the third.
                                        item.goodsInfos?.forEach {
                                            if (i > 0) {
                                                list.add(it)
                                                i--
                                            } else {
                                                return@forEach
                                            }

                                        }
                                    }
                                }
                            }
                            // Plain goods are appended for either type, after the merchants; the
                            // goods header appears only on page 1.
                            if (goods.isNotEmpty()) {
                                if (pageNo == 1) {
                                    list.add(SearchType(0, searchKeywords))
                                }
                                goods.forEach {
                                    list.add(it)
                                }

                            }
                            // Page 1 replaces the list. Load-more is switched off when the first
                            // page does not fill the RecyclerView, and later pages append.
                            if (pageNo == 1) {
                                searchApt.setNewData(list)
                                searchApt.disableLoadMoreIfNotFullPage()
                            } else {
                                searchApt.addData(list)
                            }
                        },
                        { e ->
                            hideSoftInput()
                            (_mActivity as BaseActivity).dismissProgress()
                            NetworkError.error(_mActivity, e)
                            // Only later pages have a load-more footer to mark as failed; its retry
                            // asks for the failed page again.
                            if (pageNo != 1) {
                                // Example: a failed page 3 sets the field back to 2, so the next
                                // ++pageNo asks for 3 again.
                                this.pageNo = pageNo - 1
                                searchApt.loadMoreFail()
                            }
                        },
                        { hideSoftInput();(_mActivity as BaseActivity).dismissProgress() }
                )
    }
}
