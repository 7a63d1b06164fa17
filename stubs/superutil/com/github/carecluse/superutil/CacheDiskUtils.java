// Stands in for superutil's CacheDiskUtils: a file cache in the app's cache dir, handed on to utilcode's CacheDiskUtils.
package com.github.carecluse.superutil;

import android.os.Parcelable;

import java.io.File;

public final class CacheDiskUtils {

    static volatile CacheDiskUtils instance;

    final com.blankj.utilcode.util.CacheDiskUtils disk;

    CacheDiskUtils(File dir) {
        disk = com.blankj.utilcode.util.CacheDiskUtils.getInstance(dir);
    }

    public static CacheDiskUtils getInstance() {
        SuperUtils.getApp();
        return instance;
    }

    public <T> T getParcelable(String key, Parcelable.Creator<T> creator) {
        return disk.getParcelable(key, creator);
    }
}
