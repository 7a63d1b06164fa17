package com.bratatro.citygroup.repository

import android.arch.lifecycle.LiveData

/**
 * Data class that is necessary for a UI to show a listing and interact w/ the rest of the system
 */
data class Listing<T>(
    // 当前的列表数据
    val pagedList: LiveData<List<T>>,
    // 请求的状态
    val networkState: LiveData<NetworkState>,
    // 刷新的状态
    val refreshState: LiveData<Status>,
    // 刷新
    val refresh: () -> Unit,
    // 重试
    val retry: () -> Unit = {},
    // 加载更多
    val loadMore: () -> Unit = {}
)
