// Stand-in for the platform host (not the real platform): only what the program calls.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's reading of the store's rows: filtered by QFilters, keyed by id, and flattened for
 * queries whose fields name an entry ("entryentity.field": one result row per entry row).
 */
public class Rows {
    public static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) for (QFilter f : filters) if (f != null && !f.test(row)) return false;
        return true;
    }

    public static Map<Object, DynamicObject> load(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : flatten(entity, filters)) {
            if (!map.containsKey(row.getPkValue())) map.put(row.getPkValue(), Store.get().find(entity, row.getPkValue()));
        }
        return map;
    }

    /** The rows of the entity, one per entry row where a filter names an entry field. */
    private static List<DynamicObject> flatten(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Store.get().rows(entity)) {
            for (DynamicObject flat : expand(row, null)) if (matches(flat, filters)) out.add(flat);
        }
        return out;
    }

    /** The row once per row of its first entry (fields as "entry.field"), or once if it has none. */
    private static List<DynamicObject> expand(DynamicObject row, String[] fields) {
        String entry = null;
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && !((DynamicObjectCollection) e.getValue()).isEmpty()) { entry = e.getKey(); break; }
        }
        List<DynamicObject> out = new ArrayList<>();
        if (entry == null) { out.add(row); return out; }
        for (DynamicObject sub : row.getDynamicObjectCollection(entry)) {
            DynamicObject flat = new DynamicObject(row.getDataEntityType());
            flat.getValues().putAll(row.getValues());
            for (Map.Entry<String, Object> e : sub.getValues().entrySet()) flat.set(entry + "." + e.getKey(), e.getValue());
            out.add(flat);
        }
        return out;
    }

    /** A query: the selected fields ("a,b as c,entry.d") of each matching row. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject flat : flatten(entity, filters)) {
            DynamicObject r = new DynamicObject(type);
            for (String f : selectFields.split(",")) {
                String[] parts = f.trim().split("\\s+(?i:as)\\s+");
                String field = parts[0].trim();
                if (field.isEmpty()) continue;
                Object v = flat.get(field);
                if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
                r.set(parts.length > 1 ? parts[1].trim() : field, v);
            }
            result.add(r);
        }
        return result;
    }
}
