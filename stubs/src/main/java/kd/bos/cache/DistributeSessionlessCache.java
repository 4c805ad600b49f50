// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named cache shared by sessions. */
public class DistributeSessionlessCache {
    private final Map<String, String> values = new LinkedHashMap<>();
    /**
     * The timeout is ignored here; the platform's cache lets entries expire.
     */
    public void put(String key, String value, int timeoutSeconds) { values.put(key, value); }
    public void put(String key, String value) { values.put(key, value); }
    public String get(String key) { return values.get(key); }
    public void remove(String key) { values.remove(key); }
}
