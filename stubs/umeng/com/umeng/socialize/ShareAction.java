// Stands in for Umeng share's ShareAction (com.umeng.socialize): a share to WeChat or QQ; neither app is reachable here.
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;

public class ShareAction {

    private SHARE_MEDIA platform;
    private UMShareListener callback;
    private String text;
    private BaseMediaObject media;

    public ShareAction(Activity activity) {
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(BaseMediaObject media) {
        this.media = media;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    /** Logs what was not sent and reports to the callback that the platform's app is not installed. */
    public void share() {
        Log.w("UMShare", platform + " is not installed, not shared: " + text + " " + media);
        if (callback != null) callback.onError(platform, UMShareAPI.notInstalled(platform));
    }
}
