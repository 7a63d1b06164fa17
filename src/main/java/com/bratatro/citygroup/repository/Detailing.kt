/*
 * Bundles a request's data, its network state and a retry callback.
 */
package com.bratatro.citygroup.repository

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData

data class Detailing<T>(
    val data: MutableLiveData<T>,
    val networkState: LiveData<NetworkState>,
    val retry: () -> Unit
)
