// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.fulltext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** One row of the full-text index: its field values. */
public class FTRowData {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) { values.put(key, value); }
    public Object get(String key) { return values.get(key); }
    public Set<String> rowDataKeys() { return values.keySet(); }
}
