/*
 * Holds the state behind the red packet claim screen. Repository calls return a Detailing, which
 * is posted into one of two MutableLiveData holders; switchMap then exposes its network state and
 * its data as separate LiveData. The no-argument insertUserRedPaper has a list to claim only after
 * requestAvailableRedPacket has run and redPacket is being observed. It sends that list's ids as
 * one insert request, while the overload sends a single id.
 */
package com.bratatro.citygroup.module.mine.redpacket

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.baidu.location.BDLocation
import com.bratatro.citygroup.data.model.InsertUserRedPaper
import com.bratatro.citygroup.data.model.RedPacket
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.NetworkState
import com.github.carecluse.superutil.CacheMemoryUtils

/**
 * Display data, network data, local data processing
 */
class InsertRedPaperViewModel(
    val mineRepository: MineRepository,
    application: Application
) : AndroidViewModel(application) {

    private val redPacketResult = MutableLiveData<Detailing<List<RedPacket>>>()
    val redPacketStatus: LiveData<NetworkState> = Transformations.switchMap(redPacketResult) { it.networkState }

    val redPacket: LiveData<List<RedPacket>> = Transformations.switchMap(redPacketResult) { it.data }

    private val insertRedPacketResult = MutableLiveData<Detailing<String>>()
    val insertRedPacketStatus: LiveData<NetworkState> = Transformations.switchMap(insertRedPacketResult) { it.networkState }

    val insertRedPacket: LiveData<String> = Transformations.switchMap(insertRedPacketResult) { it.data }

    fun requestAvailableRedPacket() {
        // Uses the location cached under "location"; if none is cached, no request is made and
        // both packet LiveData stay unchanged.
        CacheMemoryUtils.getInstance().get<BDLocation>("location")
            ?.let { location ->
                redPacketResult.postValue(
                    mineRepository.getAvailableRedPaper(
                        location.longitude,
                        location.latitude
                    )
                )
            }
    }

    fun insertUserRedPaper() {
        redPacket.value
            ?.takeUnless { it.isNullOrEmpty() }
            ?.let { redList ->
                val insertUserRedPaper = InsertUserRedPaper()
                // Collects every packet id in list order, so packets with ids 5 and 9 produce [5,
                // 9] in a single request.
                insertUserRedPaper.redIds = redList.map { it.redId }.toIntArray()
                insertRedPacketResult.postValue(
                    mineRepository.insertUserRedPaper(
                        insertUserRedPaper
                    )
                )
            }
    }

    /**
     * Claims one packet by wrapping its id in a one-element array; the result lands in the same
     * LiveData as the bulk claim.
     */
    fun insertUserRedPaper(redId: Int) {
        val insertUserRedPaper = InsertUserRedPaper()
        insertUserRedPaper.redIds = intArrayOf(redId)
        insertRedPacketResult.postValue(mineRepository.insertUserRedPaper(insertUserRedPaper))
    }
}
