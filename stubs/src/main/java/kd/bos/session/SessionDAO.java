// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

/** The attributes of one session. */
public class SessionDAO {
    private final Map<String, String> attributes = new HashMap<>();
    public String getAttribute(String key) { return attributes.get(key); }
    public void setAttribute(String key, String value) { attributes.put(key, value); }
    public void removeAttribute(String key) { attributes.remove(key); }
}
