// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

/** The current user's session: a map of values. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, String> values = new HashMap<>();

    public static SessionManager getCurrent() { return CURRENT; }
    public void put(String key, String value) { values.put(key, value); }
    public String get(String key) { return values.get(key); }
    public void remove(String key) { values.remove(key); }
}
