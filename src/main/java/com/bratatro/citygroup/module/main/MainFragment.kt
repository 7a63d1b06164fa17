/*
 * Runs the home shell: three tab containers kept in a fixed array and switched by a RadioGroup,
 * plus EventBus handlers that let other screens push fragments, change tabs or open a notification
 * target. The RadioGroup child index is used directly as the array index, so button order must
 * match the array order. currentPosition tracks the shown tab so that a repeat tap can be told
 * apart from a switch.
 */
package com.bratatro.citygroup.module.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.eventbus.ChangeHomeTabEvent
import com.bratatro.citygroup.eventbus.NoticeActionEvent
import com.bratatro.citygroup.eventbus.StartFragmentEvent
import com.bratatro.citygroup.eventbus.TabSelectedEvent
import com.bratatro.citygroup.module.home.HomeFgt
import com.bratatro.citygroup.module.message.MessageFragment
import com.bratatro.citygroup.module.mine.MineFragment
import com.bratatro.citygroup.module.order.detail.OrderDetailFragment
import com.elvishew.xlog.XLog

import me.yokeyword.fragmentation.SupportFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class MainFragment : BaseFragment() {
    companion object {
        @JvmStatic
        fun newInstance(): MainFragment {
            return MainFragment()
        }
    }


    /**
     * Slots 0 to 2 hold FirstFragment, SecondFragment and ThirdFragment, and they stay null until
     * initView fills them.
     */
    private val fragments by lazy { arrayOfNulls<SupportFragment>(3) }
    private var currentPosition: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fgt_main, container, false).let {
            initAction(it)
            it
        }
    }

    override fun initView(view: View) {
        // A FirstFragment already among the children means the tabs were restored, so they are
        // looked up rather than created again.
        val firstFragment = findChildFragment(FirstFragment::class.java)
        if (firstFragment == null) {
            fragments[0] = FirstFragment.newInstance()
            fragments[1] = SecondFragment.newInstance()
            fragments[2] = ThirdFragment.newInstance()
            // The argument 0 makes the first tab the one shown at start, while the other two are
            // added hidden.
            loadMultipleRootFragment(R.id.fl_container, 0, fragments[0], fragments[1], fragments[2])
        } else {
            fragments[0] = firstFragment
            fragments[1] = findChildFragment(SecondFragment::class.java)
            fragments[2] = findChildFragment(ThirdFragment::class.java)
        }
    }

    private fun initAction(view: View?) {
        registerEvent()
        view?.findViewById<RadioGroup>(R.id.rg_home_tab)
                ?.setOnCheckedChangeListener { group, _ ->
                    val position = group.indexOfChild(view.findViewById(group.checkedRadioButtonId))
                    if (currentPosition == position) {
                        reselectedTab(position)
                    } else {
                        // The old tab is hidden before currentPosition is overwritten, because its
                        // index is needed here.
                        showHideFragment(fragments[position], fragments[currentPosition])
                        currentPosition = position
                        EventBus.getDefault().post(TabSelectedEvent(position))
                    }
                }
    }

    private fun reselectedTab(position: Int) {
        fragments[position]?.apply {
            // A count above 1 means pages are stacked over the tab's root, so a repeat tap pops
            // back to that root; a count of exactly 1 posts a TabSelectedEvent instead.
            val count = this.childFragmentManager.backStackEntryCount
            //双击有子fragment,回到根
            if (count > 1) {
                when (this) {
                    is FirstFragment -> popToChild(HomeFgt::class.java, false)
                    is SecondFragment -> popToChild(MessageFragment::class.java, false)
                    is ThirdFragment -> popToChild(MineFragment::class.java, false)
                }
                return
            }
            //双击刷新tag
            if (count == 1) {
                //双击后刷新
                EventBus.getDefault().post(TabSelectedEvent(position))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun startFragment(event: StartFragmentEvent) {
        // A requestCode of 0 means no result is expected; any other value opens the fragment for a
        // result under that code.
        if (event.requestCode == 0) {
            start(event.fragment)
        } else {
            startForResult(event.fragment, event.requestCode)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeTab(event: ChangeHomeTabEvent) {
        // Checking the button fires the checked listener, which performs the actual switch; a
        // position with no child does nothing.
        view?.takeIf { it.findViewById<RadioGroup>(R.id.rg_home_tab) != null }
                ?.let {
                    it.findViewById<RadioGroup>(R.id.rg_home_tab).getChildAt(event.position)?.id
                }
                ?.let {
                    view?.findViewById<RadioGroup>(R.id.rg_home_tab)
                            ?.check(it)
                }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onNoticeEvent(event: NoticeActionEvent) {
        // Because the event is sticky it arrives even if it was posted before subscription, so
        // blank messages are removed to stop them being redelivered.
        if (event.message.isNullOrBlank()) {
            EventBus.getDefault().removeStickyEvent(NoticeActionEvent::class.java)
            return
        }
        doNotification(event.message!!)
    }

    /**
     * Message处理
     * {
         type:     //1：我的订单，
         targetId: //订单ID
        }
     */
    private fun doNotification(message: String) {
        try {
            val jsonObject = JSONObject(message)
            // Every path removes the sticky event, so a notification is handled only once; type 1
            // pops back to MainFragment and then opens that order.
            when (jsonObject.getInt("type")) {
                1 -> {
                    EventBus.getDefault().removeStickyEvent(NoticeActionEvent::class.java)
                    startWithPopTo(OrderDetailFragment.newInstance(jsonObject.getString("targetId")),
                            MainFragment::class.java, false)
                }
                else -> {
                    EventBus.getDefault().removeStickyEvent(NoticeActionEvent::class.java)
                }
            }
        } catch (e: Exception) {
            // Malformed JSON or a missing type or targetId ends up here and is only logged.
            XLog.e("Message 处理消息通知失败：" + e.message)
            EventBus.getDefault().removeStickyEvent(NoticeActionEvent::class.java)

        }
    }

}
