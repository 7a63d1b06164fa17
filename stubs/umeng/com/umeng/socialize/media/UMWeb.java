// Stands in for Umeng share's UMWeb (com.umeng.socialize.media): a shared web link.
package com.umeng.socialize.media;

public class UMWeb extends BaseMediaObject {

    private final String url;

    public UMWeb(String url) {
        this.url = url;
    }

    @Override
    String details() {
        return ", url=" + url;
    }
}
