/*
 * Base fragment that hands its root view to the abstract initView once the activity is created. It
 * opens other fragments by posting a StartFragmentEvent on the default EventBus instead of
 * navigating itself. EventBus registration is opt-in through registerEvent and is removed in
 * onDestroy.
 */
package com.bratatro.citygroup.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.bratatro.citygroup.R
import com.bratatro.citygroup.eventbus.StartFragmentEvent

import me.yokeyword.fragmentation.SupportFragment

import org.greenrobot.eventbus.EventBus

abstract class BaseFragment : SupportFragment() {

    protected var toolbar: Toolbar? = null

    protected open fun initToolbar(title: String? = "易乎") {
        toolbar = view?.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.run {
            // The host activity must be an AppCompatActivity, or this cast throws.
            val appCompatActivity = activity as AppCompatActivity
            //不显示默认标题
            appCompatActivity.setSupportActionBar(this)
            appCompatActivity.supportActionBar?.setDisplayShowTitleEnabled(false)
            //设置返回键可用
            appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            findViewById<TextView>(R.id.tv_title)?.text = title
            setNavigationOnClickListener { _mActivity.onBackPressed() }
        }
    }


    abstract fun initView(view: View)


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initView is skipped when onCreateView produced no view.
        view?.let { initView(it) }
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    fun startFragment(fragment: BaseFragment) {
        EventBus.getDefault().post(StartFragmentEvent(fragment))
    }

    fun startFragmentForResult(fragment: BaseFragment, requestCode: Int) {
        EventBus.getDefault().post(StartFragmentEvent(fragment, requestCode))
    }

    protected fun registerEvent() {
        // The isRegistered check lets registerEvent be called repeatedly without registering
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

}
