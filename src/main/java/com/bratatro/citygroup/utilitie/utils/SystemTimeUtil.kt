/*
 * Returns the device clock plus the offset cached under "system_time", which counts as zero when
 * nothing is cached.
 */
package com.bratatro.citygroup.utilitie.utils

import com.github.carecluse.superutil.CacheDoubleUtils

object SystemTimeUtil {
    /**
    * @description 获取系统时间戳：本地时间加上缓存的时间偏差
    */
    fun currentTimeMillis(): Long {
        return System.currentTimeMillis() + CacheDoubleUtils.getInstance().getSerializable(
            "system_time", 0L
        ) as Long
    }
}
