// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.fulltext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/**
 * The full-text service. The stand-in's index holds the entity's rows of the store as synced; a search gives
 * the selected fields of the rows from the start (1-based), at most limit rows. Filters are not used.
 */
public class FullTextFactory {
    public static FullTextQuery getFullTextQuery() {
        return (entityNumber, selectFields, filters, start, limit) -> {
            List<FTRowData> result = new ArrayList<>();
            List<DynamicObject> rows = Store.get().rows(entityNumber);
            for (int i = Math.max(0, start - 1); i < rows.size() && result.size() < limit; i++) {
                FTRowData data = new FTRowData();
                for (String field : selectFields.split(",")) {
                    if (!field.trim().isEmpty()) data.put(field.trim(), rows.get(i).get(field.trim()));
                }
                result.add(data);
            }
            return result;
        };
    }

    public static FullTextMonitor getFullTextMonitor() { return new FullTextMonitor(); }
}
