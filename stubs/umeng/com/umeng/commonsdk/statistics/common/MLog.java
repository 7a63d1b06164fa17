// Stands in for Umeng's MLog (com.umeng.commonsdk.statistics.common): the SDK's log, written to logcat.
package com.umeng.commonsdk.statistics.common;

import android.util.Log;

public final class MLog {

    private MLog() {
    }

    public static void i(String message) {
        Log.i("MobclickAgent", message);
    }
}
