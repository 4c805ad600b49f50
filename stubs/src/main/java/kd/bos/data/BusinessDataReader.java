// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

/** Reads a business object's row from the store. */
public class BusinessDataReader {
    public static DynamicObject loadHead(Object pk, DynamicObjectType type) {
        return type == null ? null : Store.get().find(type.getName(), pk);
    }
}
