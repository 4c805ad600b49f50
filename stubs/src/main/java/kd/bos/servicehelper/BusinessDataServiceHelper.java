// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/** Loads and saves business data in the stand-in store. */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) { return Store.get().find(entity, pk); }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) { return Store.get().find(entity, pk); }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entity, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) { return Store.get().find(entity, pk); }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) { return Store.get().find(entity, pk); }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, selectFields, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) { return new DynamicObject(new DynamicObjectType(entity)); }

    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) ids[i] = Store.get().save(objs[i].getDataEntityType().getName(), objs[i]).getPkValue();
        return ids;
    }

    static DynamicObjectCollection rows(String entity) { return Store.get().rows(entity); }
    public static java.util.Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) { java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>(); for (DynamicObject o : QueryServiceHelper.query(entity, selectFields, filters)) map.put(o.getPkValue(), o); return map; }
}
