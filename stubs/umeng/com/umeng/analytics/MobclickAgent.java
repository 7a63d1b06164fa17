// Stands in for Umeng analytics' MobclickAgent (com.umeng.analytics): statistics; nothing is reported.
package com.umeng.analytics;

public final class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onProfileSignOff() {
    }
}
