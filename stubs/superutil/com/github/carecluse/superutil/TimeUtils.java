// Stands in for superutil's TimeUtils: time formatting, handed on to utilcode's TimeUtils.
package com.github.carecluse.superutil;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class TimeUtils {

    private TimeUtils() {
    }

    public static String millis2String(long millis, String pattern) {
        return com.blankj.utilcode.util.TimeUtils.millis2String(millis, pattern);
    }

    public static String getNowTimeString(String pattern) {
        return com.blankj.utilcode.util.TimeUtils.getNowString(new SimpleDateFormat(pattern, Locale.getDefault()));
    }

    public static long getNowTimeMills() {
        return com.blankj.utilcode.util.TimeUtils.getNowMills();
    }
}
