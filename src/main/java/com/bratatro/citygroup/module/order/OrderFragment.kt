/*
 * Shows the user's orders as five tabbed pages, one OrderListFragment per title, in a ViewPager
 * bound to a SmartTabLayout. initView builds the page list, giving each page its tab position. It
 * then wires the adapter and tab strip and opens the tab chosen through newInstance.
 */
package com.bratatro.citygroup.module.order

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bratatro.citygroup.R
import com.bratatro.citygroup.adapter.BaseViewPagerAdapter
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.module.order.list.OrderListFragment
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems

class OrderFragment : BaseFragment() {

    private val pages: FragmentPagerItems by lazy {
        FragmentPagerItems(context)
    }

    private lateinit var adapter: BaseViewPagerAdapter
    /**
     * The order of this array fixes each page's index: all is 0 and refund is 4.
     */
    private val titleIds = arrayOf(
            R.string.all,
            R.string.wait_pay,
            R.string.wait_share,
            R.string.wait_use,
            R.string.refund
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fgt_order, container, false)
    }

    override fun initView(view: View) {
        initToolbar("我的订单")
        titleIds.forEachIndexed { index, titleId ->
            val bundle = Bundle()
            // Each page gets its array position under the key index, so reordering titleIds
            // changes the value every page receives.
            bundle.putInt("index", index)
            pages.add(FragmentPagerItem.of(getString(titleId), OrderListFragment::class.java, bundle))
        }
        view.findViewById<SmartTabLayout>(R.id.view_pager_tab).setCustomTabView(R.layout.item_order_tab, R.id.tab_text)
        adapter = BaseViewPagerAdapter(childFragmentManager, pages)
        view.findViewById<ViewPager>(R.id.viewpager).adapter = adapter
        view.findViewById<SmartTabLayout>(R.id.view_pager_tab).setViewPager(view.findViewById(R.id.viewpager))

        // Missing arguments fall back to the first tab, and ViewPager clamps a select outside 0..4
        // to the nearest page.
        view.findViewById<ViewPager>(R.id.viewpager).setCurrentItem(arguments?.getInt("select", 0) ?: 0)
    }

    companion object {
        @JvmStatic
        fun newInstance(select: Int = 0): OrderFragment {
            val fragment = OrderFragment()
            fragment.arguments = Bundle().apply { putInt("select", select) }
            return fragment
        }
    }
}
