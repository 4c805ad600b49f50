// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Reads rows of the stand-in store by filter or by primary key. */
public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return standin.Rows.load(entity, filters);
    }
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return standin.Rows.load(entity, filters);
    }
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = standin.Store.get().find(type.getName(), pk);
            if (row != null) map.put(pk, row);
        }
        return map;
    }
    /** A stored object by its primary key, of the type's store entity; null when none. */
    public static Object read(Object pk, kd.bos.dataentity.metadata.IDataEntityType type, Boolean loadReferenceData) {
        return standin.Store.get().findObject(type.getName(), pk);
    }
}
