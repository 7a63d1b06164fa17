/*
 * Exposes three data sets to the UI as LiveData: a paged list of red packets, the red packets
 * available at the cached location, and an address looked up from coordinates. Each request posts
 * a new repository holder into a private MutableLiveData, and switchMap re-points the public
 * LiveData at that holder's inner streams, so observers always follow the latest request. Refresh
 * and load-more act on the current holder, so they depend on requestRedPaperInfo having been
 * called and its posted value having been dispatched.
 */
package com.bratatro.citygroup.module.mine.redpacket

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.baidu.location.BDLocation
import com.bratatro.citygroup.data.model.Address
import com.bratatro.citygroup.data.model.RedPacket
import com.bratatro.citygroup.repository.CommonRepository
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.Status
import com.github.carecluse.superutil.CacheMemoryUtils

class RedPaperViewModel(application: Application) : AndroidViewModel(application) {

    private val commonRepository: CommonRepository by lazy {
        CommonRepository.getInstance()
    }

    private val mineRepository: MineRepository by lazy {
        MineRepository.getInstance()
    }

    private val result = MutableLiveData<Listing<RedPacket>>()
    /**
     * These three streams switch on the same holder, so list, refresh status and network state
     * always come from one request.
     */
    val redPackets: LiveData<List<RedPacket>> = Transformations.switchMap(result) { it.pagedList }
    val refresh: LiveData<Status> = Transformations.switchMap(result) { it.refreshState }
    val networkState: LiveData<NetworkState> = Transformations.switchMap(result) { it.networkState }

    private val redPacketResult = MutableLiveData<Detailing<List<RedPacket>>>()
    /**
     * Only the data stream of this holder is exposed, so callers get no loading or error state for
     * available red packets.
     */
    val availableRedPacket: LiveData<List<RedPacket>> = Transformations.switchMap(redPacketResult) { it.data }

    private val addressResult = MutableLiveData<Detailing<Address>>()
    val addressStatus: LiveData<NetworkState> = Transformations.switchMap(addressResult) { it.networkState }
    val address: LiveData<Address> = Transformations.switchMap(addressResult) { it.data }

    fun requestRedPaperInfo(redPaperExpire: Boolean) {
        result.postValue(mineRepository.getRedPaperList(redPaperExpire))
    }

    fun refreshRedPaperInfo() {
        // The value is null until a posted holder reaches the main thread, and then the safe call
        // makes this a no-op.
        result.value?.refresh?.invoke()
    }

    fun loadMoreRedPaperInfo() {
        result.value?.loadMore?.invoke()
    }

    fun requestAvailableRedPacket() {
        // Only request when a cached location is available
        CacheMemoryUtils.getInstance().get<BDLocation>("location")?.let { bdLocation ->
            redPacketResult.postValue(mineRepository.getAvailableRedPaper(bdLocation.longitude, bdLocation.latitude))
        }
    }

    fun requestAddress(longitude: Double, latitude: Double) {
        addressResult.postValue(commonRepository.getAddress(longitude, latitude))
    }
}
