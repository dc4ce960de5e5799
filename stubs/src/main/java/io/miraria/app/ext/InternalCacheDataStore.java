// Stand-in for the host application's InternalCacheDataStore: a per-store in-memory cache of run-time objects.
package io.miraria.app.ext;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface InternalCacheDataStore extends DataStore {

    Map<InternalCacheDataStore, Map<String, Object>> CACHES = Collections.synchronizedMap(new IdentityHashMap<>());

    default <T> T getCache(String key, Class<T> type, T defaultValue) {
        var map = CACHES.get(this);
        var v = map != null ? map.get(key) : null;
        return type.isInstance(v) ? type.cast(v) : defaultValue;
    }

    default void setCache(String key, Object value) {
        var map = CACHES.computeIfAbsent(this, k -> new ConcurrentHashMap<>());
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
