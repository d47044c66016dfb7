/*
 * Stand-in for blankj AndroidUtilCode: a memory cache of at most maxCount entries, the least
 * recently used dropped first.
 */
package com.blankj.utilcode.util;

import android.util.LruCache;

public final class CacheMemoryUtils {
    private final LruCache<String, Object> cache;

    private CacheMemoryUtils(int maxCount) {
        cache = new LruCache<>(maxCount);
    }

    public static CacheMemoryUtils getInstance(int maxCount) {
        return new CacheMemoryUtils(maxCount);
    }

    public void put(String key, Object value) {
        if (key != null && value != null) cache.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return key == null ? null : (T) cache.get(key);
    }

    public void clear() {
        cache.evictAll();
    }
}
