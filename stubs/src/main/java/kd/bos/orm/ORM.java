// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Queries on the stand-in store. */
public class ORM {
    public static ORM create() { return new ORM(); }

    public DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entity, selectFields, filters);
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, selectFields, filters);
    }

    /** The store's rows of the entity that meet the filters, as a data set of the selected fields. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, selectFields, filters, null, 0, -1);
    }
    /** Rows of the entity with their entry rows flattened ("entry.field"), filtered, ordered ("f [desc]") and paged. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int start, int limit) { java.util.List<DynamicObject> flat = new java.util.ArrayList<>(); for (DynamicObject row : standin.Rows.select(entity, null, null, 0)) { java.util.List<DynamicObject> rows = new java.util.ArrayList<>(); String entryKey = null; for (java.util.Map.Entry<String, Object> e : row.getValues().entrySet()) if (e.getValue() instanceof DynamicObjectCollection) entryKey = e.getKey(); if (entryKey == null) rows.add(row); else for (DynamicObject er : (DynamicObjectCollection) row.get(entryKey)) { DynamicObject f = new DynamicObject(row.getDataEntityType()); f.getValues().putAll(row.getValues()); for (java.util.Map.Entry<String, Object> e : er.getValues().entrySet()) f.set(entryKey + "." + e.getKey(), e.getValue()); rows.add(f); } for (DynamicObject r : rows) if (QFilter.testAll(filters, r)) flat.add(selected(r, selectFields)); } if (orderBy != null && !orderBy.trim().isEmpty()) { String[] o = orderBy.trim().split("\\s+"); java.util.Comparator<DynamicObject> c = java.util.Comparator.comparing(r -> r.get(o[0]) == null ? "" : r.get(o[0]).toString()); flat.sort(o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? c.reversed() : c); } int from = Math.min(Math.max(start, 0), flat.size()); int to = limit <= 0 ? flat.size() : Math.min(from + limit, flat.size()); return new standin.StoreDataSet(flat.subList(from, to)); }

    /** The row with each selected field ("path [as alias]") also under its alias, a reference path read through the references. */
    private static DynamicObject selected(DynamicObject row, String selectFields) {
        if (selectFields == null) return row;
        DynamicObject out = new DynamicObject(row.getDataEntityType());
        out.getValues().putAll(row.getValues());
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+(?:as\\s+)?"); // "path as alias" or "path alias"
            String path = parts[0].trim();
            if (path.isEmpty()) continue;
            // a selected reference field is read as its id, as a query gives it
            if (parts.length == 1 && row.getValues().containsKey(path)) {
                if (row.get(path) instanceof DynamicObject) out.set(path, ((DynamicObject) row.get(path)).getPkValue());
                continue;
            }
            java.util.List<Object> values = QFilter.values(row, path);
            Object v = values.isEmpty() ? null : values.get(0);
            out.set(parts.length > 1 ? parts[1].trim() : path, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return out;
    }
    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        return QueryServiceHelper.query(entity, "*", filters);
    }
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) { return kd.bos.servicehelper.QueryServiceHelper.query(entity, selectFields, filters, orderBy); }

    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, orderBy);
    }

    /** The rows as above, without repeats. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top, kd.bos.orm.query.WithDistinctable distinct) {
        // Like the paged overload, this orders by the first word of orderBy only, comparing values
        // as text ("10" sorts before "9"), unlike the platform, which orders in the database by
        // column type.
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, 0, top).distinct();
    }

    /** The data set's rows as flat data objects. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(kd.bos.algo.DataSet dataSet) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (kd.bos.algo.Row row : dataSet) rows.add(standin.StoreDataSet.toObject(row));
        return rows;
    }
    public boolean exists(String entity, QFilter[] filters) { return QueryServiceHelper.exists(entity, filters); }
    /** Whether the entity has a row with this primary key. */
    /** Whether the entity has a row with the primary key. */
    public boolean exists(String entity, Object pk) { return standin.Store.get().find(entity, pk) != null; }
}
