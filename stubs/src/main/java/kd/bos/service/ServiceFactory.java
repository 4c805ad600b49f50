// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service;

/** The host's services: the operation log writes its entries into the stand-in store (entity "bos_log"). */
public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == kd.bos.log.api.ILogService.class) {
            return (T) (kd.bos.log.api.ILogService) info -> {
                kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_log"));
                row.set("user", info.getUserID());
                row.set("bizobj", info.getBizObjID());
                row.set("opname", info.getOpName());
                row.set("opdescription", info.getOpDescription());
                row.set("optime", info.getOpTime());
                standin.Store.get().save("bos_log", row);
            };
        }
        throw new IllegalArgumentException("no stand-in service " + type.getName());
    }
}
