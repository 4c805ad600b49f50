// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/** Values kept for the current thread (request). */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);
    public static void put(String key, Object value) { VALUES.get().put(key, value); }
    public static Object get(String key) { return VALUES.get().get(key); }
    public static void remove(String key) { VALUES.get().remove(key); }
}
