/*
 * Serves as the application entry that prepares hot-patching before the real application runs.
 * attachBaseContext installs MultiDex and then configures the patch manager with the installed
 * version name, credentials and a load listener. initialize is called last, after all settings are
 * in place. The annotated nested class names BaseApplication as the application that runs after
 * this stub.
 */
package com.bratatro.citygroup.base;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.taobao.sophix.SophixApplication;
import com.taobao.sophix.SophixEntry;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;

public class SophixStubApplication extends SophixApplication {

    private final String TAG = "Sophix";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed before the patch setup so that setup can reach classes outside the main dex
        // file.
        MultiDex.install(this);
        initSophix();
    }

    private void initSophix() {
        // Fallback used when the package info lookup fails, so the manager always receives a
        // version string.
        String appVersion = "0.0.0";
        try {
            appVersion = this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {
            Log.e(TAG, "get app version failed!", e);
        }

        SophixManager.getInstance().setContext(this)
                .setAppVersion(appVersion)
                .setSecretMetaData("YOUR_SOPHIX_APP_ID", "YOUR_SOPHIX_APP_SECRET", "YOUR_SOPHIX_RSA_SECRET");
        // 关闭调试模式
        SophixManager.getInstance().setEnableDebug(false);
        // 开启全量日志log
        SophixManager.getInstance().setEnableFullLog();
        SophixManager.getInstance().setPatchLoadStatusStub(new PatchLoadStatusListener() {
            // Only code 1 (patch loaded) and code 12 (new patch takes effect after restart) are
            // logged; other codes are ignored.
            @Override
            public void onLoad(final int mode, final int code, final String info, final int handlePatchVersion) {
                // 补丁加载回调通知
                if (code == 1) {
                    // 表明补丁加载成功
                    Log.i(TAG, "Sophix load patch success!");
                } else if (code == 12) {
                    // 表明新补丁生效需要重启
                    Log.i(TAG, "Sophix preload patch success. restart app to make effect.");
                }
            }
        }).initialize();
    }

    @Keep
    @SophixEntry(BaseApplication.class)
    static class RealApplicationStub {

    }
}
