// Stands in for Umeng share's UMImage (com.umeng.socialize.media): a shared image from a url, a resource or bytes.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage extends BaseMediaObject {

    private String url;
    private int resourceId;
    private byte[] bytes;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public UMImage(Context context, int resourceId) {
        this.resourceId = resourceId;
    }

    public UMImage(Context context, byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    String details() {
        return bytes != null ? ", " + bytes.length + " bytes" : url != null ? ", url=" + url : ", resource=" + resourceId;
    }
}
