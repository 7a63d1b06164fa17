// Stands in for superutil's ScreenUtils: the screen width in pixels.
package com.github.carecluse.superutil;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getScreenWidth() {
        return SuperUtils.getApp().getResources().getDisplayMetrics().widthPixels;
    }
}
