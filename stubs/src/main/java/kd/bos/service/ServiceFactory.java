// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.service.metadata.MetadataLogService;
import standin.Store;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.mservice.svc.attach.IAttachmentMetaProxy;
import kd.bos.mservice.svc.picture.IPictureMetaProxy;

/** The host's services by name (the interface's simple name). */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("MetadataLogService", new MetadataLogService() {
            public void addMetaLog(String formId, String formNumber, String logType, long logId, String metaType) {
                log(formId, formNumber, logType, logId, metaType);
            }
            public void addAppMetaLog(String appId, String logType, long logId, String metaType) {
                log(appId, null, logType, logId, metaType);
            }
            private void log(String id, String number, String logType, long logId, String metaType) {
                DynamicObject row = new DynamicObject(new DynamicObjectType("bos_metalog"));
                row.set("id", logId);
                row.set("metaid", id);
                row.set("number", number);
                row.set("logtype", logType);
                row.set("metatype", metaType);
                Store.get().save("bos_metalog", row);
            }
        });
    }

    static {
        register("IScheduleDeployService", new kd.bos.schedule.deploy.IScheduleDeployService() {
            public kd.bos.dataentity.entity.DynamicObjectCollection querySchedules(String appNumber) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection();
                for (DynamicObject row : Store.get().rows("sch_schedule")) if (appNumber.equals(row.getString("appnumber"))) rows.add(row);
                return rows;
            }
            public java.util.Map<String, Object> expScheduleDeployDatas(java.util.List<String> ids, String exportPath, Boolean isOverride) {
                java.util.List<String> names = new java.util.ArrayList<>();
                for (String id : ids) {
                    DynamicObject row = Store.get().find("sch_schedule", id);
                    if (row == null) continue;
                    java.io.File file = new java.io.File(exportPath + java.io.File.separator + "preinsdata", "schedule_" + row.getString("number") + ".sql");
                    file.getParentFile().mkdirs();
                    if (file.exists() && !Boolean.TRUE.equals(isOverride)) continue;
                    try {
                        java.nio.file.Files.write(file.toPath(), standin.Exports.insertLines("t_sch_schedule", row));
                    } catch (java.io.IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                    names.add(file.getName());
                }
                java.util.Map<String, Object> result = new java.util.HashMap<>();
                result.put("success", true);
                result.put("sqlfilename", com.alibaba.fastjson.JSON.toJSONString(names));
                return result;
            }
        });
    }

    public static void register(String name, Object service) { SERVICES.put(name, service); }
    public static Object getService(String name) { return SERVICES.get(name); }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, t -> {
            String impl = standin.Store.get().setting("service." + t.getName(), t.getName() + "Impl");
            try {
                return Class.forName(impl).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service " + t.getName() + ": " + e, e);
            }
        }));
    }
    private static final Map<String, Object> NAMED = new HashMap<>();
}
