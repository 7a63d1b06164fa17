/*
 * Fetches a user's orders filtered by a status code, page by page, and publishes each page, the
 * load state and the refresh or load-more status through LiveData bundled in one Listing built in
 * init. The refresh, load-more and retry lambdas replay requestOrderList with the userId and
 * status stored by the latest call, falling back to 0 for both until a first call is made. pageNo
 * is the cursor they share: refresh sets it to 1, and only a successful non-empty page advances
 * it.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.OrderService
import com.bratatro.citygroup.data.model.Order
import com.bratatro.citygroup.repository.Listing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.repository.Status
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

//订单列表请求
class OrderListRequest {
    private var userId:Int? = null
    private var status : Int? = null
    private var pageNo : Int = 1
    private val orderList = MutableLiveData<List<Order>>()
    private val networkState = MutableLiveData<NetworkState>()
    private val refreshState = MutableLiveData<Status>()
    var listing : Listing<Order>
    init {
        val refreshTrigger = { ->
            pageNo = 1
            requestOrderList(userId?:0,status?:0)
        }
        val loadMoreTrigger = { ->
            requestOrderList(userId?:0,status?:0)
        }
        // A failure never advances pageNo, so this fetches the failed page again.
        val retryTrigger = {->
            requestOrderList(userId?:0,status?:0)
        }
        listing = Listing(orderList,networkState,refreshState,refreshTrigger,retryTrigger,loadMoreTrigger)
    }
    @SuppressLint("CheckResult")
    fun requestOrderList(userId : Int,status : Int) : Listing<Order>{
        this.userId = userId
        this.status = status
        networkState.postValue(NetworkState.LOADING)
        // pageNo is read before the request, so page 1 reports REFRESH and any later page reports
        // LOAD_MORE.
        refreshState.postValue(if (pageNo == 1) Status.REFRESH else Status.LOAD_MORE)
        RetrofitManager.getRetrofit().create(OrderService::class.java)
                .getOrderList(userId,status,pageNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (pageNo == 1){
                        refreshState.postValue(Status.REFRESH_SUCCESS)
                    }else{
                        // An empty later page reports LOAD_MORE_END, while a null body on a later
                        // page falls through to LOAD_MORE_SUCCESS.
                        refreshState.postValue(if (it != null && it.isEmpty()) Status.LOAD_MORE_END else Status.LOAD_MORE_SUCCESS)
                    }
                    networkState.postValue(NetworkState.LOADED)
                    // Example: pages 1 and 2 both return orders, so pageNo ends at 3; an empty
                    // page 3 then leaves it at 3.
                    if (it != null && it.isEmpty().not()){
                        pageNo += 1
                    }
                    // Only the page just received is posted, never the earlier pages.
                    orderList.postValue(it)
                },
                        {
                            // A failure leaves pageNo unchanged and picks REFRESH_FAILED or
                            // LOAD_MORE_FAILED using the same page-1 test.
                            if (pageNo == 1){
                                refreshState.postValue(Status.REFRESH_FAILED)
                            }else{
                                refreshState.postValue(Status.LOAD_MORE_FAILED)
                            }
                            networkState.postValue(NetworkState.error(it))
                        }
                )
        return listing
    }
}
