/*
 * Shows MineFragment inside a single-frame layout, as the root of this fragment's own child stack.
 * The root is loaded once, on the first lazy init, and not in onCreateView.
 */
package com.bratatro.citygroup.module.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseMainFragment
import com.bratatro.citygroup.module.mine.MineFragment

class ThirdFragment : BaseMainFragment() {
    companion object {
        @JvmStatic
        fun newInstance(): ThirdFragment {
            return ThirdFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_single_frame, container, false)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Checking for an existing MineFragment keeps a restored child stack from getting a second
        // root.
        if (findChildFragment(MineFragment::class.java) == null) {
            loadRootFragment(R.id.fl_container, MineFragment.newInstance())
        }
    }

    /**
     * Nothing to set up here, since the page content lives in MineFragment.
     */
    override fun initView(view: View) {
    }

}
