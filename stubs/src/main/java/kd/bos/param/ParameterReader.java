// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import standin.Store;

/** Public system parameters: the store settings "param.&lt;name&gt;" ("true"/"false" are booleans). */
public class ParameterReader {
    public static Map<String, Object> loadPublicParameterFromCache() {
        Map<String, Object> map = new HashMap<>();
        for (String key : Store.get().settingKeys()) {
            if (!key.startsWith("param.")) continue;
            String v = Store.get().setting(key, null);
            map.put(key.substring(6), "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
        }
        return map;
    }
}
