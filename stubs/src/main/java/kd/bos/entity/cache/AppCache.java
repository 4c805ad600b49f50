// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

/** An application-wide cache per app: values under a key. */
public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public static AppCache get(String app) { return CACHES.computeIfAbsent(app, k -> new AppCache()); }
    public void put(String key, Object value) { values.put(key, value); }
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) { return (T) values.get(key); }
    public void remove(String key) { values.remove(key); }
}
