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
    /** All kinds of operations: the rows of "bos_operationtype". */
    public static OperationTypes loadAll() {
        OperationTypes types = new OperationTypes();
        for (DynamicObject r : Store.get().rows("bos_operationtype")) {
            OperationType t = new OperationType();
            t.setId(r.getString("id"));
            t.setName(new kd.bos.dataentity.entity.LocaleString(r.getString("name")));
            types.getOpTypes().add(t);
        }
        return types;
    }
    /** The kind of operation of the id: its row's name, settingformid and formvalidate; null when none. */
    public static OperationType LoadSingle(String typeId) {
        DynamicObject row = Store.get().find("bos_operationtype", typeId);
        if (row == null) return null;
        OperationType t = new OperationType();
        t.setId(typeId);
        t.setName(new kd.bos.dataentity.entity.LocaleString(row.getString("name")));
        t.setSettingFormId(row.getString("settingformid"));
        t.setFormValidate(row.get("formvalidate") != null && row.getBoolean("formvalidate"));
        return t;
    }
}
