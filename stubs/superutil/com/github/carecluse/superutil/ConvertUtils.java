// Stands in for superutil's ConvertUtils: dp to px, handed on to utilcode's ConvertUtils.
package com.github.carecluse.superutil;

public final class ConvertUtils {

    private ConvertUtils() {
    }

    public static int dp2px(float dpValue) {
        return com.blankj.utilcode.util.ConvertUtils.dp2px(dpValue);
    }
}
