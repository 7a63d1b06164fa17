/*
 * Delays initData until the fragment both has a view and is visible. Visibility comes from
 * setUserVisibleHint for pager pages or from onHiddenChanged for show and hide. The inflated
 * contentView is kept when the view is recreated, so initViews runs once per instance, and
 * initData runs once unless forceLoad is set.
 */
package com.bratatro.citygroup.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class BaseLazyFragment : BaseFragment() {

    protected var contentView: View? = null
    private var isFirstLoad = true
    private var forceLoad = false
    private var isFragmentVisible = false
    private var isPrepared = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initVariables is called only when the arguments bundle is non-empty.
        if (arguments != null && arguments!!.size() > 0) {
            initVariables(arguments!!)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A cached view is detached from its old parent before being returned again, since a view
        // cannot have two parents.
        if (contentView != null) {
            val parent = contentView!!.parent
            if (parent is ViewGroup)
                parent.removeView(contentView)
        } else {
            contentView = initViews(inflater, container, savedInstanceState)
        }
        isPrepared = true

        lazyLoad()
        return contentView
    }

    protected abstract fun initViews(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    protected open fun initVariables(bundle: Bundle) {}

    /**
     * Subclasses override methods
     */
    protected open fun initData() {}

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (userVisibleHint) {
            onVisible()
        } else {
            onInvisible()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            onVisible()
        } else {
            onInvisible()
        }
    }

    protected fun onVisible() {
        isFragmentVisible = true
        lazyLoad()
    }

    protected fun onInvisible() {
        isFragmentVisible = false
    }

    protected fun lazyLoad() {
        // Either order works. A visible hint that arrives before onCreateView only sets the flag,
        // and the load then happens when onCreateView calls this method; a view created first
        // waits for onVisible.
        if (!isPrepared() || !isFragmentVisible()) {
            return
        }
        if (forceLoad || isFirstLoad()) {
            // The flag is cleared before initData, so later visible events skip loading while
            // forceLoad is false; with forceLoad true, every visible event reloads.
            setIsFirstLoad(false)
            initData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing isPrepared stops visibility changes from loading while no view exists;
        // contentView is kept for reuse.
        isPrepared = false
    }

    fun isPrepared(): Boolean {
        return isPrepared
    }

    fun setForceLoad(forceLoad: Boolean) {
        this.forceLoad = forceLoad
    }

    fun setIsFirstLoad(isFirstLoad: Boolean) {
        this.isFirstLoad = isFirstLoad
    }

    fun isFirstLoad(): Boolean {
        return isFirstLoad
    }


    fun isFragmentVisible(): Boolean {
        return isFragmentVisible
    }

}
