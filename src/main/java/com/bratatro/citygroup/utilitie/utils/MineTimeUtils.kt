/*
 * Formats millisecond durations as zero-padded countdown text and message timestamps as short
 * labels. The countdown fills a pattern's dd, HH, mm and ss tokens from one duration. Message
 * times are compared against the local start of today and a point some days earlier to pick one of
 * three display formats.
 */
package com.bratatro.citygroup.utilitie.utils

import com.github.carecluse.superutil.TimeUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MineTimeUtils {

    companion object {
        private val secondMillis: Long = 1000L
        private val minuteMillis: Long = 60 * secondMillis
        private val hourMillis: Long = 60 * minuteMillis
        private val dayMillis: Long = 24 * hourMillis

        /**
         * 返回倒计时
         */
        fun getCountDownTimeString(diff: Long, time: String): String {
            var timeStr = time
            try {
                // A zero or negative duration jumps to the catch block, which shows only the
                // pattern's time part as all zeros.
                if (diff <= 0) {
                    throw  Exception()
                }
                val day = diff / dayMillis
                var hour = diff % dayMillis / hourMillis
                val minutes = diff % hourMillis / minuteMillis
                val second = diff % minuteMillis / secondMillis

                // Example: diff 90061000 gives 1 day, 1 h, 1 min and 1 s. With dd in the pattern
                // this yields the day count plus 01:01:01. Without dd the days fold into the hours
                // as 25:01:01. With no whole days, everything before the first H is cut off.
                if (day <= 0) {
                    timeStr = timeStr.substring(timeStr.indexOf('H'))
                } else if (timeStr.contains("dd")) {
                    timeStr = timeStr.replaceFirst("dd", day.toString())
                } else {
                    hour += day.times(24)
                }
                return timeStr.replaceFirst("HH", getWithZeroText(hour))
                    .replaceFirst("mm", getWithZeroText(minutes))
                    .replaceFirst("ss", getWithZeroText(second))
            } catch (e: Exception) {
                e.printStackTrace()
                timeStr = time.substring(time.indexOf('H'))
                return timeStr.replaceFirst("HH", "00")
                    .replaceFirst("mm", "00")
                    .replaceFirst("ss", "00")
            }
        }

        private fun getWithZeroText(value: Long): String {
            return if (value < 10) "0$value" else value.toString()
        }

        /**
         * 消息时间的显示文本
         */
        fun getMessageTime(time: Long): String {
            if (time == 0L) return ""
            val sdf = SimpleDateFormat("yy/MM/dd", Locale.getDefault())
            // 今天零点的毫秒数减一
            val today = sdf.parse(sdf.format(Date())).time - 1
            return when {
                time > today -> TimeUtils.millis2String(time, "HH:mm")
                else -> {
                    val c = Calendar.getInstance()
                    c.timeInMillis = today
                    c.firstDayOfWeek = Calendar.MONDAY
                    // 星期序号（周日为0）
                    val dayForWeek = c.get(Calendar.DAY_OF_WEEK) - 1
                    // Weekday number, read from the instant just before today's midnight, times
                    // one day. Messages newer than that point show the weekday and time, and older
                    // ones show the full date.
                    val weekDayMillis: Long = dayForWeek * dayMillis
                    when {
                        time > today - weekDayMillis -> TimeUtils.millis2String(
                            time, "本E HH:mm"
                        )
                        else -> TimeUtils.millis2String(time, "yy/MM/dd  HH:mm")
                    }
                }
            }

        }
    }
}
