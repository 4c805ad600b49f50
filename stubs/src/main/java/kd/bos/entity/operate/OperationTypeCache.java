// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** The kinds of operations: the host's rows "bos_operationtype" (id, entityoperation: whether it acts on the data). */
public class OperationTypeCache {
    public static boolean isEntityOperation(String typeId) {
        DynamicObject row = Store.get().find("bos_operationtype", typeId);
        return row != null && row.getBoolean("entityoperation");
    }
}
