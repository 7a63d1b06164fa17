/*
 * Lists the states a load, refresh or paging request can be in.
 */
package com.bratatro.citygroup.repository

enum class Status {
    RUNNING,
    SUCCESS,
    FAILED,
    REFRESH,
    REFRESH_SUCCESS,
    REFRESH_FAILED,
    LOAD_MORE,
    LOAD_MORE_SUCCESS,
    LOAD_MORE_FAILED,
    LOAD_MORE_END
}
