// Stands in for Umeng share's PlatformConfig (com.umeng.socialize): platform app keys; unused without the platforms.
package com.umeng.socialize;

public final class PlatformConfig {

    private PlatformConfig() {
    }

    public static void setWeixin(String appId, String appSecret) {
    }
}
