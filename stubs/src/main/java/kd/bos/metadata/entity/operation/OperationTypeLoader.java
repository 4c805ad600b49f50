// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;

/** The operation types: the rows of bos_devp_operation in the stand-in store (number, name, enable). */
public class OperationTypeLoader {
    public static OperationTypes loadAll() {
        OperationTypes types = new OperationTypes();
        for (DynamicObject row : standin.Store.get().rows("bos_devp_operation")) {
            OperationType t = new OperationType();
            t.setId(row.getString("number"));
            t.setName(new LocaleString(row.getString("name")));
            t.setDisable(row.get("enable") != null && !row.getBoolean("enable"));
            types.getOpTypes().add(t);
        }
        return types;
    }
}
