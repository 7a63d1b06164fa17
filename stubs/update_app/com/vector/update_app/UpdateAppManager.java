// Stands in for update_app's UpdateAppManager (com.vector.update_app): checks for an update and shows it; downloads nothing.
package com.vector.update_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

public class UpdateAppManager {

    private final Activity activity;
    private final HttpManager httpManager;
    private final String updateUrl;
    private final Map<String, String> params;
    private final int themeColor;
    private UpdateAppBean updateApp;

    private UpdateAppManager(Builder builder) {
        activity = builder.activity;
        httpManager = builder.httpManager;
        updateUrl = builder.updateUrl;
        params = builder.params != null ? builder.params : new HashMap<String, String>();
        themeColor = builder.themeColor;
    }

    /** GETs the update url with the params and reports through the callback on the main thread. */
    public void checkNewApp(final UpdateCallback callback) {
        callback.onBefore();
        httpManager.asyncGet(updateUrl, params, new HttpManager.Callback() {
            @Override
            public void onResponse(final String result) {
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAfter();
                        UpdateAppBean bean;
                        try {
                            bean = callback.parseJson(result);
                        } catch (RuntimeException e) {
                            callback.noNewApp("Unreadable update answer: " + e.getMessage());
                            return;
                        }
                        if (bean != null && bean.isUpdate()) {
                            updateApp = bean;
                            callback.hasNewApp(bean, UpdateAppManager.this);
                        } else {
                            callback.noNewApp("No new version");
                        }
                    }
                });
            }

            @Override
            public void onError(final String error) {
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAfter();
                        callback.noNewApp(error);
                    }
                });
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * A plain dialog with the new version and its log. A forced update cannot be dismissed
     * without choosing to update, which opens the apk url in a browser.
     */
    public void showDialogFragment() {
        if (updateApp == null || activity.isFinishing()) return;
        final UpdateAppBean bean = updateApp;
        // Unlike update_app, which shows its own dialog fragment and downloads the apk itself,
        // this stub shows a plain AlertDialog and only hands the url to another app.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + (bean.getNewVersion() != null ? bean.getNewVersion() : ""))
                .setMessage((bean.isConstraint() ? "本次为强制更新\n" : "")
                        + (bean.getUpdateLog() != null ? bean.getUpdateLog() : ""))
                .setCancelable(!bean.isConstraint())
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (TextUtils.isEmpty(bean.getApkFileUrl())) return;
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bean.getApkFileUrl())));
                        } catch (RuntimeException ignored) {
                            // No app can open the url.
                        }
                    }
                });
        if (!bean.isConstraint()) {
            builder.setNegativeButton("以后再说", null);
        }
        AlertDialog dialog = builder.show();
        if (themeColor != 0) {
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null) button.setTextColor(themeColor);
            }
        }
    }

    public static class Builder {
        private Activity activity;
        private HttpManager httpManager;
        private String updateUrl;
        private Map<String, String> params;
        private int themeColor;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder setThemeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}
