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

    /** Writes the log record (store entity "meta_log" with its entry) and the version (t_log_metaoperate, t_log_metaversion). */
    @Override public void addMetaLog(String formId, String formNumber, int logType, long fid, int metaType) { java.util.List<kd.bos.metadata.deploy.DeployFile> files = kd.bos.metadata.dao.MetadataDao.getFormDeployFile(formId); String xml = files.isEmpty() ? null : files.get(0).getFileContent(); long ver = kd.bos.db.DB.query(kd.bos.db.DBRoute.log, "select max(fmetaver) from t_log_metaversion where fmetaid = ?", new Object[] {formId}, rs -> rs.next() ? rs.getLong(1) : 0L) + 1; long entryId = Store.get().newId(); Date now = new Date(); String isv = kd.bos.isv.ISVService.getISVInfo().getId(); long user = Store.get().currentUserId(); /* one operation (fid) may log several metadata: its operate row is written once */ if (!kd.bos.db.DB.query(kd.bos.db.DBRoute.log, "select 1 from t_log_metaoperate where fid = ?", new Object[] {fid}, rs -> rs.next())) kd.bos.db.DB.execute(kd.bos.db.DBRoute.log, "insert into t_log_metaoperate(fid, ftype, fnumber, foperator, foperatetime, fisv) values(?,?,?,?,?,?)", new Object[] {fid, String.valueOf(logType), formNumber, user, now, isv}); kd.bos.db.DB.execute(kd.bos.db.DBRoute.log, "insert into t_log_metaversion(fentryid, fid, fmetaid, fmetaver, fdata) values(?,?,?,?,?)", new Object[] {entryId, fid, formId, ver, xml}); kd.bos.dataentity.entity.DynamicObject log = new kd.bos.dataentity.entity.DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("meta_log"), fid); log.set("type", String.valueOf(logType)); log.set("number", formNumber); log.set("operator", user); log.set("operatetime", now); log.set("isv", isv); log.set("metaid", formId); log.set("logtype", String.valueOf(logType)); log.set("metatype", String.valueOf(metaType)); kd.bos.dataentity.entity.DynamicObject entry = log.getDynamicObjectCollection("entryentity").addNew(); entry.setPkValue(entryId); entry.set("metaid", formId); entry.set("metaver", ver); Store.get().save("meta_log", log); kd.bos.dataentity.entity.DynamicObject form = kd.bos.metadata.dao.MetadataDao.row(formId); if (form != null) { form.set("version", ver); kd.bos.metadata.dao.MetadataDao.syncDesignTable(form); } }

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
    @Override
    public void addMetaLog(String formId, String formNumber, String logType, long logId, String metaType) {
        addMetaLog(formId, formNumber, Integer.parseInt(logType), logId, Integer.parseInt(metaType));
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
