// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

/** Saves rows into the stand-in store under their type's name. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) standin.Store.get().save(row.getDataEntityType().getName(), row);
        return rows;
    }
}
