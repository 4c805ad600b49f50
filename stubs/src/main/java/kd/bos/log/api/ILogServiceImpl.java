// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.log.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Operation logs go to the store's "bos_log_operation" rows. */
public class ILogServiceImpl implements ILogService {
    @Override
    public void addLog(AppLogInfo info) {
        kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_log"));
        row.set("user", info.getUserID());
        row.set("bizobj", info.getBizObjID());
        row.set("opname", info.getOpName());
        row.set("opdescription", info.getOpDescription());
        row.set("optime", info.getOpTime());
        standin.Store.get().save("bos_log", row);
    }
}
