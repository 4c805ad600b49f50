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
    public void addMetaLog(String formId, String number, int type, long logId, int metaType) {
        addMetaLog(formId, number, null, type, logId, metaType);
    }

    @Override
    public void addMetaLog(String formId, String number, Object content, int type, long logId, int metaType) {
        kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("meta_log"));
        row.set("id", logId);
        row.set("formid", formId);
        row.set("number", number);
        row.set("type", type);
        row.set("metatype", metaType);
        row.set("content", content == null ? null : com.alibaba.fastjson.JSON.toJSONString(content));
        row.set("operator", Store.get().currentUserId());
        row.set("operatetime", new Date());
        Store.get().save("meta_log", row);
    }

    @Override
    public void addAppMetaLog(String appId, int type, long logId, int metaType) { addMetaLog(appId, null, null, type, logId, metaType); }
}
