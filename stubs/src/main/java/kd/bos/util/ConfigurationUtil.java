// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationUtil {
    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new HashMap<>();

    public static synchronized void observeChange(String key, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    /** Sets a system property and tells its observers, as the host does when its configuration changes. */
    public static synchronized void change(String key, String value) {
        System.setProperty(key, value);
        for (ConfigurationChangeListener l : LISTENERS.getOrDefault(key, List.of())) {
            l.onChange(key, value);
        }
    }
}
