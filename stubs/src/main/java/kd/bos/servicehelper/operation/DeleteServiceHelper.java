// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Rows;
import standin.Store;

/** Deletes rows of the store. */
public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : Rows.select(entity, filters, null, 0)) if (Store.get().delete(entity, row.getPkValue())) n++;
        return n;
    }
    public static void delete(DynamicObjectType type, Object[] pks) { for (Object pk : pks) Store.get().delete(type.getName(), pk); }
    public static void delete(kd.bos.dataentity.metadata.IDataEntityType type, Object[] pks) { for (Object pk : pks) Store.get().delete(type.getName(), pk); }
}
