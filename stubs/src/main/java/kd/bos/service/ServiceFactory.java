// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.HashMap;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.mservice.svc.attach.IAttachmentMetaProxy;
import kd.bos.mservice.svc.picture.IPictureMetaProxy;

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
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("IPictureMetaProxy", (IPictureMetaProxy) () -> PictureField.class);
        register("IAttachmentMetaProxy", (IAttachmentMetaProxy) () -> AttachmentField.class);
        register("IFlowDesignService", (kd.bos.kflow.api.IFlowDesignService) (appIds, entityNumber) -> {
            java.util.List<Long> ids = new java.util.ArrayList<>();
            for (kd.bos.dataentity.entity.DynamicObject row : standin.Store.get().rows("bos_kflow")) {
                if (appIds.contains(row.getString("appid")) && (entityNumber == null || entityNumber.equals(row.getString("entitynumber")))) ids.add(row.getLong("id"));
            }
            return ids;
        });
    }

    public static void register(String name, Object service) { SERVICES.put(name, service); }
    public static Object getService(String name) { return SERVICES.get(name); }
}
