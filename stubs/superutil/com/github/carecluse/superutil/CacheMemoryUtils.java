// Stands in for superutil's CacheMemoryUtils: an in-memory key/value cache, one per Application (see SuperUtils.init).
package com.github.carecluse.superutil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class CacheMemoryUtils {

    static volatile CacheMemoryUtils instance;

    private final Map<String, Object> map = Collections.synchronizedMap(new HashMap<String, Object>());

    CacheMemoryUtils() {
    }

    public static CacheMemoryUtils getInstance() {
        SuperUtils.getApp();
        return instance;
    }

    public void put(String key, Object value) {
        map.put(key, value);
    }

    /** Read as {@code cache[key] as X} or {@code cache.get(key) as X}. */
    public Object get(String key) {
        return map.get(key);
    }

    /** Read as {@code cache.get<X>(key)}; the CharSequence key keeps both forms apart for Kotlin callers. */
    @SuppressWarnings("unchecked")
    public <T> T get(CharSequence key) {
        return (T) map.get(key.toString());
    }

    Object remove(String key) {
        return map.remove(key);
    }
}
