// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

/** Loads the store's data objects (the rows themselves, with their references and entries). */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) { return Store.get().find(entity, pk); }
    public static DynamicObject loadSingle(Object pk, String entity, String fields) { return loadSingle(pk, entity); }
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Query.rows(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) { return loadSingle(pk, entity); }
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) { return loadSingle(pk, entity); }
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) { return loadSingle(entity, null, filters); }
    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) { return loadSingle(entity, fields, filters); }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) { return load(entity, fields, filters, null); }
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Query.rows(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, fields, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : Query.rows(entity, filters, orderBy)) map.put(row.getPkValue(), row);
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get().find(entity, pk);
            if (row != null) map.put(row.getPkValue(), row);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) Store.get().delete(type.getName(), pk);
    }
}
