// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/** A span of the host's tracing; the stand-in traces nothing in real time and only keeps the tags. */
public class EntityTraceSpan implements AutoCloseable {
    private final String type;
    private final String name;
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public EntityTraceSpan(String type, String name) { this.type = type; this.name = name; }
    public boolean isRealtime() { return false; }
    public void addLocaleTag(String key, Object value) { tags.put(key, value); }
    public Map<String, Object> getTags() { return tags; }
    @Override public void close() { }
}
