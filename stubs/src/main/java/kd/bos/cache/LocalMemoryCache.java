// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/** A cache in this process's memory: values under a key. */
public class LocalMemoryCache {
    private final Map<String, Object> values = new LinkedHashMap<>();
    public void put(String key, Object value) { values.put(key, value); }
    public Object get(String key) { return values.get(key); }
    public void remove(String key) { values.remove(key); }
}
