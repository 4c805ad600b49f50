// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.mservice.svc.attach.IAttachmentMetaProxy;
import kd.bos.mservice.svc.picture.IPictureMetaProxy;

/** The host's services by name (the interface's simple name). */
public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new HashMap<>();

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
    public static <T> T getService(Class<T> type) { return type.cast(SERVICES.get(type.getSimpleName())); }
}
