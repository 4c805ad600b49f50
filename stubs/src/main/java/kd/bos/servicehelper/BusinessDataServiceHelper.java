// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Reads rows of the stand-in store. */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) { return new DynamicObject(new DynamicObjectType(entity)); }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> rows = standin.Rows.load(entity, filters);
        return rows.isEmpty() ? null : rows.values().iterator().next();
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return standin.Rows.load(entity, filters);
    }
}
