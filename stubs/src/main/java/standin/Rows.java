// Stand-in for the platform host (not the real platform): reading the store's rows as the service helpers do.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Selects, orders and copies the store's rows of an entity. */
public class Rows {
    /** The rows passing the filters, ordered by "f1 asc, f2 desc", at most top (top <= 0: all). */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Store.get().rows(entity)) if (QFilter.testAll(row, filters)) out.add(row);
        for (DynamicObject row : tableRows(entity)) if (QFilter.testAll(row, filters)) out.add(row);
        if (orderBy != null && !orderBy.isBlank()) out.sort(comparator(orderBy));
        return top > 0 && out.size() > top ? out.subList(0, top) : out;
    }

    public static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> c = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            String field = p[0];
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<DynamicObject> one = (a, b) -> compare(a.get(field), b.get(field));
            c = c.thenComparing(desc ? one.reversed() : one);
        }
        return c;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    /** A copy of the row, as a load hands out: changing it changes the store only when saved. */
    public static DynamicObject copy(DynamicObject row) {
        DynamicObject c = new DynamicObject(row.getDataEntityType());
        c.getDataEntityState().setFromDatabase(true);
        row.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = c.getDynamicObjectCollection(k);
                for (DynamicObject r : src) dst.add(copy(r));
            } else {
                c.set(k, v);
            }
        });
        return c;
    }

    /**
     * A flat query row: each selected field ("a", "a.b", "a as x") under its name or alias; a
     * reference gives its id. Fields "*" or blank give all the row's values.
     */
    public static DynamicObject flat(String entity, DynamicObject row, String fields) {
        DynamicObject out = new DynamicObject(new DynamicObjectType(entity));
        if (fields == null || fields.isBlank() || "*".equals(fields.trim())) {
            row.getValues().forEach((k, v) -> out.set(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
            return out;
        }
        for (String f : fields.split(",")) {
            String field = f.trim();
            if (field.isEmpty()) continue;
            String alias = field;
            String[] as = field.split("(?i)\\s+(?:as\\s+)?"); // "path as alias" or "path alias"
            if (as.length == 2) { field = as[0].trim(); alias = as[1].trim(); }
            Object v = value(row, field);
            out.set(alias, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return out;
    }

    /** A property; "a.b" reads through a reference or the first entry row, "a.id" a reference's id. */
    public static Object value(DynamicObject row, String field) {
        Object v = row.get(field);
        if (v != null || !field.contains(".")) return v;
        int dot = field.indexOf('.');
        Object head = row.get(field.substring(0, dot));
        if (head instanceof Collection && !((Collection<?>) head).isEmpty()) head = ((Collection<?>) head).iterator().next();
        return head instanceof DynamicObject ? value((DynamicObject) head, field.substring(dot + 1)) : null;
    }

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

    /** The rows of host data kept in the database (EntityMetadataCache.HOST_DATA): column fxxx as xxx, the _l table's texts by locale (where it has one). */
    static List<DynamicObject> tableRows(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        String table = kd.bos.entity.EntityMetadataCache.HOST_DATA.contains(entity) ? kd.bos.entity.EntityMetadataCache.PLATFORM_TABLES.get(entity) : null;
        if (table == null) return out;
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select * from " + table, null, rs -> {
            while (rs.next()) {
                DynamicObject row = tableRow(new DynamicObject(new DynamicObjectType(entity), rs.getString("fid")), table, rs);
                byId.put(row.getPkValue(), row);
            }
            return null;
        });
        String[] entry = kd.bos.entity.EntityMetadataCache.HOST_ENTRIES.get(entity);
        if (entry != null) kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select * from " + entry[1], null, rs -> {
            while (rs.next()) if (byId.containsKey(rs.getString("fid"))) byId.get(rs.getString("fid")).getDynamicObjectCollection(entry[0]).add(tableRow(new DynamicObject(new DynamicObjectType(entry[0])), entry[1], rs));
            return null;
        });
        if (!kd.bos.db.DB.getFieldInfo(kd.bos.db.DBRoute.meta, table + "_l").isEmpty()) kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select * from " + table + "_l", null, rs -> {
            while (rs.next()) {
                DynamicObject row = byId.get(rs.getString("fid"));
                if (row == null) continue;
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    String name = field(rs.getMetaData().getColumnName(c));
                    if ("pkid".equals(name) || "id".equals(name) || "localeid".equals(name)) continue;
                    if (!(row.get(name) instanceof kd.bos.dataentity.entity.OrmLocaleValue)) row.set(name, new kd.bos.dataentity.entity.OrmLocaleValue());
                    ((kd.bos.dataentity.entity.OrmLocaleValue) row.get(name)).put(rs.getString("flocaleid"), rs.getString(c));
                }
            }
            return null;
        });
        for (DynamicObject row : byId.values()) if (Store.get().find(entity, row.getPkValue()) == null) out.add(row);
        return out;
    }

    /** A row of a table: column fxxx as xxx, a reference's id column (HOST_REFERENCES) with the row it refers to. */
    private static DynamicObject tableRow(DynamicObject row, String table, java.sql.ResultSet rs) throws java.sql.SQLException {
        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) row.set(field(rs.getMetaData().getColumnName(c)), rs.getObject(c));
        String[] ref = kd.bos.entity.EntityMetadataCache.HOST_REFERENCES.get(table);
        if (ref != null) row.set(ref[1], Store.get().find(ref[2], row.get(ref[0])));
        return row;
    }

    /** The fields of host data kept in the database: its table's columns, and its _l table's texts as multi-language fields. */
    public static void tableFields(kd.bos.entity.MainEntityType type) {
        type.setAlias(type.getDBTableName());
        for (kd.bos.db.FieldInfo f : kd.bos.db.DB.getFieldInfo(kd.bos.db.DBRoute.meta, type.getDBTableName())) add(type, new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(field(f.getFieldName()), Object.class), f.getFieldName());
        for (kd.bos.db.FieldInfo f : kd.bos.db.DB.getFieldInfo(kd.bos.db.DBRoute.meta, type.getDBTableName() + "_l")) {
            String name = field(f.getFieldName());
            if (!"pkid".equals(name) && !"id".equals(name) && !"localeid".equals(name)) add(type, new kd.bos.entity.property.MuliLangTextProp(name), f.getFieldName());
        }
    }

    private static void add(kd.bos.entity.MainEntityType type, kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p, String column) {
        p.setAlias(column);
        type.registerSimpleProperty(p);
        type.getAllFields().put(p.getName(), p);
    }

    private static String field(String column) {
        String c = column.toLowerCase();
        return c.startsWith("f") ? c.substring(1) : c;
    }
}
