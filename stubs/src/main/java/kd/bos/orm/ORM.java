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
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int start, int limit) { java.util.List<DynamicObject> flat = new java.util.ArrayList<>(); for (DynamicObject row : standin.Store.get().rows(entity)) { java.util.List<DynamicObject> rows = new java.util.ArrayList<>(); String entryKey = null; for (java.util.Map.Entry<String, Object> e : row.getValues().entrySet()) if (e.getValue() instanceof DynamicObjectCollection) entryKey = e.getKey(); if (entryKey == null) rows.add(row); else for (DynamicObject er : (DynamicObjectCollection) row.get(entryKey)) { DynamicObject f = new DynamicObject(row.getDataEntityType()); f.getValues().putAll(row.getValues()); for (java.util.Map.Entry<String, Object> e : er.getValues().entrySet()) f.set(entryKey + "." + e.getKey(), e.getValue()); rows.add(f); } for (DynamicObject r : rows) if (QFilter.testAll(filters, r)) flat.add(r); } if (orderBy != null && !orderBy.trim().isEmpty()) { String[] o = orderBy.trim().split("\\s+"); java.util.Comparator<DynamicObject> c = java.util.Comparator.comparing(r -> r.get(o[0]) == null ? "" : r.get(o[0]).toString()); flat.sort(o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? c.reversed() : c); } int from = Math.min(Math.max(start, 0), flat.size()); int to = limit <= 0 ? flat.size() : Math.min(from + limit, flat.size()); return new standin.StoreDataSet(flat.subList(from, to)); }
    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        return QueryServiceHelper.query(entity, "*", filters);
    }
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) { return kd.bos.servicehelper.QueryServiceHelper.query(entity, selectFields, filters, orderBy); }

    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, orderBy);
    }
}
