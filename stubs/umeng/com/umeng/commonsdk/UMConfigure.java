// Stands in for Umeng's UMConfigure (com.umeng.commonsdk): SDK start-up; there is no Umeng service here.
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {
    }

    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
