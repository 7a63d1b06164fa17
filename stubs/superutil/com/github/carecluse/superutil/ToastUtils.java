// Stands in for superutil's ToastUtils: short toasts on the main thread.
package com.github.carecluse.superutil;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showShortToast(CharSequence text) {
        show(text);
    }

    public static void showShortToast(int resId) {
        show(SuperUtils.getApp().getText(resId));
    }

    public static void showShortToastSafe(CharSequence text) {
        show(text);
    }

    private static void show(final CharSequence text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(SuperUtils.getApp(), text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> show(text));
        }
    }
}
