// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/** Reads the rows of an entity from the stand-in store. */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : Store.get().rows(entityName)) if (QFilter.testAll(filters, row)) list.add(row);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.get().find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get().find(entityName, pk);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }
}
