// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;
import kd.bos.algo.DataSet;
import standin.Rows;
import standin.StoreDataSet;

/**
 * Queries the store's rows of an entity: the filters are evaluated on each row, the selected
 * fields ("path [as alias]") are read into flat rows keyed by alias or path, then ordered.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (DynamicObject row : Rows.select(entity, filters, orderBy, top)) out.add(Rows.flat(entity, row, fields));
        return out;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return queryOne(entity, null, filters) != null;
    }

    static DynamicObject select(DynamicObjectType type, DynamicObject row, String selectFields) {
        DynamicObject out = new DynamicObject(type);
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) continue;
            String[] parts = f.split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            String alias = parts.length > 1 ? parts[1].trim() : path;
            List<Object> values = QFilter.values(row, path);
            Object v = values.isEmpty() ? null : values.get(0);
            if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
            out.set(alias, v);
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = Comparator.comparing((DynamicObject r) -> {
                List<Object> vs = QFilter.values(r, path);
                Object v = vs.isEmpty() ? null : vs.get(0);
                return (Comparable) (v instanceof Comparable ? v : v == null ? null : v.toString());
            }, Comparator.nullsLast(Comparator.naturalOrder()));
            if (desc) c = c.reversed();
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    private static DynamicObject select(String entity, DynamicObject row, String selectFields) {
        DynamicObject out = new DynamicObject(new DynamicObjectType(entity));
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("\\s+(?i:as)\\s+");
            String field = parts[0].trim();
            if (field.isEmpty()) continue;
            Object v = row.get(field);
            if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
            out.set(parts.length > 1 ? parts[1].trim() : field, v);
        }
        return out;
    }
    public static boolean exists(String entity, Object pk) { return Store.get().find(entity, pk) != null; }
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new StoreDataSet(query(entity, fields, filters, orderBy));
    }
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return new StoreDataSet(query(entity, fields, filters, orderBy, top));
    }
}
