// Stands in for Umeng share's SHARE_MEDIA (com.umeng.socialize.bean): the share targets.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("WeChat"), WEIXIN_CIRCLE("WeChat Moments"), QQ("QQ");

    private final String appName;

    SHARE_MEDIA(String appName) {
        this.appName = appName;
    }

    @Override
    public String toString() {
        return appName;
    }
}
