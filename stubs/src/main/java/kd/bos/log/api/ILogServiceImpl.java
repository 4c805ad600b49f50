// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.log.api;

/** The operation log: each entry becomes a row of "bos_log" in the stand-in store. */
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
