/*
 * Pairs a request status with an optional throwable; the private constructor limits creation to
 * LOADED, LOADING and error().
 */
package com.bratatro.citygroup.repository

@Suppress("DataClassPrivateConstructor")
data class NetworkState private constructor(
    val status: Status,
    val throwable: Throwable? = null
) {
    companion object {
        val LOADED: NetworkState
        val LOADING: NetworkState
        /**
         * A null throwable still gives a FAILED state, just with nothing to report.
         */
        fun error(throwable: Throwable?) = NetworkState(Status.FAILED, throwable)

        init {
            LOADED = NetworkState(Status.SUCCESS)
            LOADING = NetworkState(Status.RUNNING)
        }
    }
}
