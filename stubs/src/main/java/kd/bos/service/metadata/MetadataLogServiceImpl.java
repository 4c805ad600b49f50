// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service.metadata;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import standin.Store;

/** The log records are the store's "meta_log" rows; cleanLog keeps those of the last half year. */
public class MetadataLogServiceImpl implements MetadataLogService {
    @Override
    public void cleanLog() {
        Date limit = Date.from(LocalDateTime.now().minusMonths(6).atZone(ZoneId.systemDefault()).toInstant());
        Store.get().rows("meta_log").removeIf(r -> {
            Object t = r.get("operatetime");
            Date d = t instanceof Date ? (Date) t : t == null ? null : com.alibaba.fastjson.util.TypeUtils.castToDate(t);
            return d != null && d.before(limit);
        });
    }
    @Override
    public void addMetaLog(String formId, String formNumber, String logType, long logId, String metaType) {
        log(formId, formNumber, logType, logId, metaType);
    }

    @Override
    public void addAppMetaLog(String appId, String logType, long logId, String metaType) {
        log(appId, null, logType, logId, metaType);
    }

    private static void log(String metaId, String number, String logType, long logId, String metaType) {
        kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("meta_log"));
        row.set("id", logId);
        row.set("metaid", metaId);
        row.set("number", number);
        row.set("logtype", logType);
        row.set("metatype", metaType);
        row.set("operatetime", new Date());
        Store.get().save("meta_log", row);
    }
}
