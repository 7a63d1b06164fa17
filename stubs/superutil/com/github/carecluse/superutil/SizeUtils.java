// Stands in for superutil's SizeUtils: dp to px, handed on to utilcode's SizeUtils.
package com.github.carecluse.superutil;

public final class SizeUtils {

    private SizeUtils() {
    }

    public static int dp2px(float dpValue) {
        return com.blankj.utilcode.util.SizeUtils.dp2px(dpValue);
    }
}
