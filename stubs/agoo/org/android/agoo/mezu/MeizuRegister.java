// Stands in for Umeng's Meizu push channel (org.android.agoo.mezu): no Meizu push service here.
package org.android.agoo.mezu;

import android.content.Context;

public final class MeizuRegister {

    private MeizuRegister() {
    }

    public static void register(Context context, String appId, String appKey) {
    }
}
