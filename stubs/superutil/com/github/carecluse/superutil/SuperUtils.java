// Stands in for superutil's SuperUtils: binds the library's helpers and caches to the running Application.
package com.github.carecluse.superutil;

import android.app.Application;

import java.io.File;

public final class SuperUtils {

    private static volatile Application app;

    private SuperUtils() {
    }

    /** Each call starts fresh caches for the given Application, so nothing of an earlier one is seen. */
    public static void init(Application application) {
        app = application;
        CacheMemoryUtils.instance = new CacheMemoryUtils();
        CacheDiskUtils.instance = new CacheDiskUtils(new File(application.getCacheDir(), "cacheUtils"));
        CacheDoubleUtils.instance = new CacheDoubleUtils(CacheMemoryUtils.instance, CacheDiskUtils.instance);
    }

    static Application getApp() {
        if (app == null) throw new IllegalStateException("SuperUtils.init(Application) was not called");
        return app;
    }
}
