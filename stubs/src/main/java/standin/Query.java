// Stand-in for the platform host (not the real platform): runs the service helpers' queries on the store.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Filters, orders and projects an entity's rows in the store. */
public class Query {
    private Query() { }

    /** The store's rows of the entity that pass the filters, in the order asked ("f asc, g desc"). */
    public static List<DynamicObject> rows(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : Store.get().rows(entity)) if (QFilter.testAll(filters, row)) result.add(row);
        if (orderBy != null && !orderBy.trim().isEmpty()) result.sort(comparator(orderBy));
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> {
                Object x = QFilter.valueOf(a, field), y = QFilter.valueOf(b, field);
                if (x == null || y == null) return x == y ? 0 : (x == null ? -1 : 1);
                if (x instanceof Comparable && x.getClass().isInstance(y)) return ((Comparable) x).compareTo(y);
                return x.toString().compareTo(y.toString());
            };
            if (desc) one = one.reversed();
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        return cmp;
    }

    /** A flat copy of the row with the selected fields ("path [alias]"); references give their id. */
    public static DynamicObject project(String entity, DynamicObject row, String fields) {
        DynamicObject out = new DynamicObject(new DynamicObjectType(entity));
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            for (String k : row.getValues().keySet()) out.set(k, QFilter.valueOf(row, k));
            return out;
        }
        for (String f : fields.split(",")) {
            String[] words = f.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            String name = words.length > 1 ? words[words.length - 1] : words[0];
            out.set(name, QFilter.valueOf(row, words[0]));
        }
        return out;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (DynamicObject row : rows(entity, filters, orderBy)) {
            if (top >= 0 && result.size() >= top) break;
            result.add(project(entity, row, fields));
        }
        return result;
    }
}
