// Stands in for superutil's CleanUtils: empties the app's cache and files directories.
package com.github.carecluse.superutil;

import android.os.Environment;

import java.io.File;

public final class CleanUtils {

    private CleanUtils() {
    }

    public static boolean cleanInternalCache() {
        return deleteAllInDir(SuperUtils.getApp().getCacheDir());
    }

    public static boolean cleanInternalFiles() {
        return deleteAllInDir(SuperUtils.getApp().getFilesDir());
    }

    public static boolean cleanExternalCache() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && deleteAllInDir(SuperUtils.getApp().getExternalCacheDir());
    }

    private static boolean deleteAllInDir(File dir) {
        if (dir == null) return false;
        File[] files = dir.listFiles();
        if (files == null) return !dir.exists();
        boolean all = true;
        for (File file : files) {
            if (file.isDirectory() && !deleteAllInDir(file)) all = false;
            if (!file.delete()) all = false;
        }
        return all;
    }
}
