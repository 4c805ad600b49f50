// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** Writes data objects into the store under their type's name. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] result = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            Store.get().save(objs[i].getDataEntityType().getName(), objs[i]);
            result[i] = objs[i];
        }
        return result;
    }

    public static void update(DynamicObject[] objs) { save(objs); }
    public static void update(DynamicObject obj) { save(new DynamicObject[] {obj}); }
}
