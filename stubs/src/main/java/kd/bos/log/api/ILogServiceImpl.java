// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.log.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Operation logs go to the store's "bos_log_operation" rows. */
public class ILogServiceImpl implements ILogService {
    @Override
    public void addLog(AppLogInfo info) {
        DynamicObject log = new DynamicObject(new DynamicObjectType("bos_log_operation"));
        log.set("user", info.getUserID());
        log.set("bizobj", info.getBizObjID());
        log.set("opname", info.getOpName());
        log.set("opdescription", info.getOpDescription());
        log.set("optime", info.getOpTime());
        standin.Store.get().save("bos_log_operation", log);
    }
}
