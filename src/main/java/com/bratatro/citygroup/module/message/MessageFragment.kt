/*
 * Shows the message screen with two entries, group and order, each with the latest message title
 * and time. Each entry opens MessageListFragment. MessageViewModel loads the summary: its
 * resultData feeds refreshUI, and its networkState feeds the error handler. The summary reloads
 * when the tab at position 1 is selected or a user event arrives with a non-null user. When there
 * is no user, both entries show placeholder text.
 */
package com.bratatro.citygroup.module.message

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.remote.MessagePageResult
import com.bratatro.citygroup.eventbus.TabSelectedEvent
import com.bratatro.citygroup.eventbus.UserInfoChangeEvent
import com.bratatro.citygroup.module.message.list.MessageListFragment
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.utils.MineTimeUtils

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 消息列表
 */
class MessageFragment : BaseFragment() {

    /**
     * Created on first use. The factory builds MessageViewModel with the repository singleton and
     * the application, and ViewModelProviders returns the same instance for this fragment on later
     * calls.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return MessageViewModel(
                    MineRepository.getInstance(),
                    BaseApplication.getInstance()
                ) as T
            }
        }).get(MessageViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs on every view creation, before the layout is inflated, so the two @Subscribe
        // handlers below can be reached once the view exists.
        registerEvent()
        return inflater.inflate(R.layout.fgt_message, container, false)
    }

    override fun initView(view: View) {
        initToolbar("消息")
        toolbar?.navigationIcon = null
        view.findViewById<ConstraintLayout>(R.id.cl_group_message)
            .setOnClickListener {
                // The list type code is 1 for group messages and 2 for order messages.
                startFragment(MessageListFragment.newInstance(1))
            }
        view.findViewById<ConstraintLayout>(R.id.cl_order_message)
            .setOnClickListener {
                startFragment(MessageListFragment.newInstance(2))
            }
        // Null summaries are ignored, so the entries keep the text they already had.
        viewModel.resultData.observe(this, Observer {
            it?.let {
                refreshUI(it)
            }
        })
        viewModel.networkState.observe(this, Observer {
            // Every network state emission goes to NetworkError, even when its throwable is null.
            NetworkError.error(_mActivity, it?.throwable)
        })
        // The summary loads only for a positive user id. Otherwise the placeholders are shown at
        // once without a request.
        if (MineRepository.getUserId() > 0) {
            viewModel.messagePageInfo()
        } else {
            refreshUI(null)
        }
    }

    /**
     * Does nothing when the fragment has no view yet. A null result, or a null message inside it,
     * shows "暂无消息" with a createTime of 0L.
     */
    private fun refreshUI(result: MessagePageResult?) {
        view?.let { content ->
            content.findViewById<TextView>(R.id.tv_group_message).text = result?.groupMessage?.title ?: "暂无消息"
            content.findViewById<TextView>(R.id.tv_order_message).text = result?.orderMessage?.title ?: "暂无消息"
            content.findViewById<TextView>(R.id.tv_group_time).text =
                MineTimeUtils.getMessageTime(result?.groupMessage?.createTime ?: 0L)
            content.findViewById<TextView>(R.id.tv_order_time).text =
                MineTimeUtils.getMessageTime(result?.orderMessage?.createTime ?: 0L)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun tabSelect(event: TabSelectedEvent) {
        // Reloads each time the tab at position 1 becomes selected, so the summary stays current.
        if (event.position == 1) {
            viewModel.messagePageInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoChange(event: UserInfoChangeEvent) {
        // A null user clears both entries. Any other user triggers a fresh request.
        if (event.user == null) {
            refreshUI(null)
        } else {
            viewModel.messagePageInfo()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = MessageFragment()
    }
}
