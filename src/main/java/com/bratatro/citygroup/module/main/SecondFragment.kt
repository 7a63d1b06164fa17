/*
 * Hosts the second bottom tab as a plain container: it inflates a single-frame layout and, on its
 * first lazy initialisation, loads MessageFragment as the root of its own child stack.
 */
package com.bratatro.citygroup.module.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseMainFragment
import com.bratatro.citygroup.module.message.MessageFragment

class SecondFragment : BaseMainFragment() {
    companion object {
        @JvmStatic
        fun newInstance(): SecondFragment {
            return SecondFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_single_frame, container, false)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // The check keeps a MessageFragment already restored by the fragment manager from being
        // joined by a second copy.
        if (findChildFragment(MessageFragment::class.java) == null) {
            loadRootFragment(R.id.fl_container, MessageFragment.newInstance())
        }
    }

    override fun initView(view: View) {
    }

}
