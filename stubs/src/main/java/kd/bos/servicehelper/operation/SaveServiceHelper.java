// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** Saves data objects into the store under their type's entity. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) Store.get().save(row.getDataEntityType().getName(), row);
        return java.util.Arrays.stream(rows).map(DynamicObject::getPkValue).toArray();
    }
    public static void update(DynamicObject[] rows) { save(rows); }
    public static void update(DynamicObject row) { save(new DynamicObject[] {row}); }
    /** Saves the data objects (DynamicObject) into the store under the type's entity. */
    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] rows) {
        for (Object row : rows) Store.get().save(type.getName(), (DynamicObject) row);
        return java.util.Arrays.stream(rows).map(r -> ((DynamicObject) r).getPkValue()).toArray();
    }
}
