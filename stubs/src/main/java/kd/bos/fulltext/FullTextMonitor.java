// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.fulltext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads the index states of entities, kept in the store (objects of kind "ft_monitor", by entity number). */
public class FullTextMonitor {
    @SuppressWarnings("unchecked")
    public Map<String, List<MonitorValue>> entityNamesMonitor(String[] entityNames) {
        Map<String, List<MonitorValue>> result = new LinkedHashMap<>();
        for (String name : entityNames) {
            Object values = standin.Store.get().findObject("ft_monitor", name);
            if (values != null) result.put(name, (List<MonitorValue>) values);
        }
        return result;
    }
}
