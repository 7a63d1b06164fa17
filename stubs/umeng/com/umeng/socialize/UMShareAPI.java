// Stands in for Umeng share's UMShareAPI (com.umeng.socialize): WeChat sign-in; no WeChat app is reachable here.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** Every request fails with error 2008, the platform app is not installed. */
public final class UMShareAPI {

    private static final int ACTION_DELETE = 1;
    private static final int ACTION_GET_PROFILE = 2;
    private static UMShareAPI instance;
    private UMShareConfig shareConfig = new UMShareConfig();

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) instance = new UMShareAPI();
        return instance;
    }

    public void setShareConfig(UMShareConfig config) {
        shareConfig = config;
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onError(platform, ACTION_DELETE, notInstalled(platform));
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onError(platform, ACTION_GET_PROFILE, notInstalled(platform));
    }

    public void release() {
    }

    static Throwable notInstalled(SHARE_MEDIA platform) {
        return new Throwable("错误码：2008 错误信息：" + platform + " is not installed");
    }
}
