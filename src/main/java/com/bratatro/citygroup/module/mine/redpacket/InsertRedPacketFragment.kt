/*
 * Lists the red packets a user can claim and handles claiming them. requestAvailableRedPacket runs
 * at start and on swipe refresh and fills the list through redPacket and redPacketStatus. A claim
 * button sends the packet's redId and records the row in selectPosition, so the claim result can
 * update that row in place. When destroyed, the fragment posts the packets still unclaimed on
 * EventBus.
 */
package com.bratatro.citygroup.module.mine.redpacket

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
import com.bratatro.citygroup.eventbus.RedPacketEvent
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.request.NetworkError
import com.github.carecluse.superutil.JsonUtils
import com.github.carecluse.superutil.ToastUtils

import org.greenrobot.eventbus.EventBus

class InsertRedPacketFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = InsertRedPacketFragment()
    }

    private lateinit var adapter: RedPacketApt

    private val viewModel by lazy {
        // A custom factory is needed because InsertRedPaperViewModel takes the repository and the
        // application in its constructor. The unchecked cast holds because only that class is
        // requested.
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return InsertRedPaperViewModel(
                        MineRepository.getInstance(),
                        BaseApplication.getInstance()) as T
            }
        }).get(InsertRedPaperViewModel::class.java)
    }

    /**
     * Row of the most recent claim tap, read when the claim result arrives. It stays -1 until a
     * claim is made.
     */
    private var selectPosition = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fgt_red_packet, container, false)
    }

    override fun initView(view: View) {
        initToolbar("领取红包")

        adapter = RedPacketApt(R.layout.item_red_packet_list, RedPacketApt.RED_INSERT_FRAGMENT)
        adapter.bindToRecyclerView(view.findViewById(R.id.rv_red_packet))

        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.bt_use_packet) {
                adapter.getItem(position)?.let { redPacket ->
                    if (redPacket.status == -1) {
                        return@setOnItemChildClickListener
                    }
                    selectPosition = position
                    viewModel.insertUserRedPaper(adapter.getItem(position)?.redId ?: 0)
                }
            }
        }

        viewModel.redPacket.observe(this, Observer {
            // A null list leaves the rows that are shown unchanged.
            if (it != null) {
                adapter.setNewData(it)
            }
        })
        // The swipe layout's spinner follows the load state.
        viewModel.redPacketStatus.observe(this, Observer {  networkState ->
            NetworkError.statusWithRefresh(view.findViewById(R.id.sl_refresh_red_packet), _mActivity, networkState)
        })

        viewModel.insertRedPacket.observe(this, Observer { result ->
            ToastUtils.showShortToast("领取成功")
            adapter.getItem(selectPosition)?.let { redPacket ->
                val time = JsonUtils.parseObject(result).getLong(redPacket.redId.toString())
                // If the time is missing or not positive, the old expiry is kept, but the row is
                // still marked claimed below.
                if (time != null && time > 0) {
                    redPacket.expireTime = time
                }
                redPacket.status = -1
                // Only the changed row is redrawn.
                adapter.notifyItemChanged(selectPosition)
            }
        })
        viewModel.insertRedPacketStatus.observe(this, Observer {  networkState ->
            NetworkError.statusWithProgress(_mActivity, networkState)
        })

        view.findViewById<SwipeRefreshLayout>(R.id.sl_refresh_red_packet).apply {
            setOnRefreshListener {
                viewModel.requestAvailableRedPacket()
            }
        }

        // Initial load. Later loads come only from a swipe.
        viewModel.requestAvailableRedPacket()
    }

    /**
     * adapter is assigned in initView, so this relies on initView having run before destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Post the red packets that have not been claimed (status -1 marks a claimed one)
        EventBus.getDefault().post(RedPacketEvent(adapter.data.filter { it.status != -1 }))
    }

}
