// Stands in for superutil's CacheDoubleUtils: the memory cache in front of the disk cache, writing through to both.
package com.github.carecluse.superutil;

import android.os.Parcelable;

public final class CacheDoubleUtils {

    static volatile CacheDoubleUtils instance;

    private final CacheMemoryUtils memory;
    private final CacheDiskUtils disk;

    CacheDoubleUtils(CacheMemoryUtils memory, CacheDiskUtils disk) {
        this.memory = memory;
        this.disk = disk;
    }

    public static CacheDoubleUtils getInstance() {
        SuperUtils.getApp();
        return instance;
    }

    public void put(String key, Parcelable value) {
        memory.put(key, value);
        disk.disk.put(key, value);
    }

    public void put(String key, java.io.Serializable value) {
        memory.put(key, value);
        disk.disk.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getParcelable(String key, Parcelable.Creator<T> creator) {
        T value = (T) memory.get(key);
        if (value != null) return value;
        value = disk.getParcelable(key, creator);
        if (value != null) memory.put(key, value);
        return value;
    }

    public Object getSerializable(String key, Object defaultValue) {
        Object value = memory.get(key);
        if (value != null) return value;
        value = disk.disk.getSerializable(key);
        if (value == null) return defaultValue;
        memory.put(key, value);
        return value;
    }

    public void remove(String key) {
        memory.remove(key);
        disk.disk.remove(key);
    }
}
