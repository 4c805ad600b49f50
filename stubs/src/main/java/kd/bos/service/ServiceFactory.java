// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.HashMap;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.mservice.svc.attach.IAttachmentMetaProxy;
import kd.bos.mservice.svc.picture.IPictureMetaProxy;

/**
 * Finds a service by its interface: the Store setting "service.&lt;interface name&gt;" may name the implementing
 * class; otherwise the class "&lt;interface name&gt;Impl" is used.
 */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private static final Map<String, Object> NAMED = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> type) {
        Object named = NAMED.get(type.getSimpleName());
        if (type.isInstance(named)) return type.cast(named);
        if (NAMED.containsKey(type.getSimpleName())) return type.cast(NAMED.get(type.getSimpleName()));
        return type.cast(SERVICES.computeIfAbsent(type, t -> {
            String impl = standin.Store.get().setting("service." + t.getName(), t.getName() + "Impl");
            try {
                return Class.forName(impl).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service " + t.getName() + ": " + e, e);
            }
        }));
    }

    static {
        SERVICES.put(kd.bos.license.api.ILicenseService.class, standin.Licence.SERVICE);
        register("IPictureMetaProxy", (IPictureMetaProxy) () -> PictureField.class);
        register("IAttachmentMetaProxy", (IAttachmentMetaProxy) () -> AttachmentField.class);
        register("IScheduleDeployService", new kd.bos.schedule.deploy.IScheduleDeployServiceImpl());
        register("IFlowDesignService", (kd.bos.kflow.api.IFlowDesignService) (appIds, entityNumber) -> {
            java.util.List<Long> ids = new java.util.ArrayList<>();
            for (kd.bos.dataentity.entity.DynamicObject row : standin.Store.get().rows("bos_kflow")) {
                if (appIds.contains(row.getString("appid")) && (entityNumber == null || entityNumber.equals(row.getString("entitynumber")))) ids.add(row.getLong("id"));
            }
            return ids;
        });
    }

    public static void register(String name, Object service) { NAMED.put(name, service); }
    public static Object getService(String name) { return NAMED.get(name); }
}
