// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.entity.MainEntityType;
import standin.Rows;

/** Loads and saves business data in the stand-in store. */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) { return Store.get().find(entity, pk); }

    /**
     * The selectFields argument is ignored, so the whole stored row comes back, while the
     * platform's helper loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) { return Store.get().find(entity, pk); }

    /** The first row meeting the filters, with its references, as load gives it; null when none. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** A row of the cache: a copy of the stored row (changing it changes nothing stored until it is saved). */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) { DynamicObject row = Store.get().find(entity, pk); return row == null ? null : standin.Rows.copy(row); }

    /**
     * The selectFields argument is ignored here as well, so every field of the stored row is
     * returned.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) { return Store.get().find(entity, pk); }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject newDynamicObject(String entity) { return new DynamicObject(new DynamicObjectType(entity)); }

    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) ids[i] = Store.get().save(objs[i].getDataEntityType().getName(), objs[i]).getPkValue();
        return ids;
    }

    static DynamicObjectCollection rows(String entity) { return Store.get().rows(entity); }
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) { return loadSingle(pk, type.getName()); }
    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) { return loadSingle(pk, type.getName()); }
    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) { return loadSingle(entity, fields, filters); }
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) { return load(entity, fields, filters, orderBy, 0); }
    /**
     * The fields argument is ignored, so each returned row is a copy of the whole stored row
     * rather than only the requested properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Rows.select(entity, filters, orderBy, top).stream().map(Rows::copy).toArray(DynamicObject[]::new);
    }
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return java.util.Arrays.stream(pks).map(pk -> loadSingle(pk, type.getName())).filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) { return loadFromCache(entity, fields, filters, null); }
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, fields, filters, orderBy)) map.put(row.getPkValue(), row);
        return map;
    }
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        // keyed by the ids as the caller gives them (the host's keys are of the entity's id type, e.g. Long)
        for (Object pk : pks) { DynamicObject row = loadSingle(pk, entity); if (row != null) map.put(pk, row); }
        return map;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] rows) {
        for (DynamicObject row : rows) Store.get().save(type.getName(), row);
        return java.util.Arrays.stream(rows).map(DynamicObject::getPkValue).toArray();
    }
    public static void delete(DynamicObjectType type, Object[] pks) { for (Object pk : pks) Store.get().delete(type.getName(), pk); }
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) { return loadSingle(entity, null, filters); }
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }
    public static DynamicObject loadSingle(String entity, QFilter[] filters) { return loadSingle(entity, null, filters); }
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) { return loadFromCache(entity, null, filters); }
}
