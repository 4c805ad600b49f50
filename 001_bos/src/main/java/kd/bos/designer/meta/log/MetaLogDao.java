/*
 * Reads metadata change logs and current design data, and writes extension metadata back to
 * storage. Log lists come from a paged ORM query on meta_log, while a single log's XML, a form's
 * version and its app and unit ids come from plain SQL on the log and meta routes. Deployment
 * deserializes content into a DeployMetadata and loads the stored extension record. It then
 * overwrites that record's form and entity data from the design metas, updates the table and
 * clears the extension cache. The methods keep no shared state, so each call stands alone.
 */
package kd.bos.designer.meta.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.bizobjext.DesignerDataUtil;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.extensible.BizObjExtMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class MetaLogDao {

    public static List<MetaLog> getMetaLogById(String id, int start, int limit) {
        // Type 0 means no type filter, so this overload returns logs of every type.
        return MetaLogDao.getMetaLogById(id, 0, start, limit);
    }

    public static List<MetaLog> getMetaLogById(String id, int type, int start, int limit) {
        String selectFields = "type,operator,operatetime,isv,entryentity.id,entryentity.metaver";
        QFilter qFilter = new QFilter("entryentity.metaid", "=", id);
        // A nonzero type adds an equality filter on the type field, compared as a string, so type
        // 2 becomes "2".
        if (type != 0) {
            QFilter typeFilter = new QFilter("type", "=", String.valueOf(type));
            qFilter.and(typeFilter);
        }
        QFilter[] filters = {qFilter};
        // Newest operations come first, and start and limit page over this order.
        String orderBy = "operatetime desc";
        List<MetaLog> metaLogList = new ArrayList<>(10);
        try (DataSet dataSet = ORM.create().queryDataSet("meta_log",
            "meta_log", selectFields, filters,
            orderBy,start, limit)) {
            while (dataSet.hasNext()) {
                MetaLog metaLog = new MetaLog();
                Row row = dataSet.next();
                metaLog.setIsv(row.getString("isv"));
                metaLog.setOperateTime(row.getDate("operatetime"));
                // The id is taken from the entry row, so it can be passed to getDataById to fetch
                // that entry's stored XML.
                metaLog.setId(row.getLong("entryentity.id"));
                metaLog.setOperator(row.getLong("operator"));
                metaLog.setVersion(row.getLong("entryentity.metaver"));
                metaLogList.add(metaLog);
            }
        }

        return metaLogList;
    }

    public static MetaLog getDataById(Long id) {
        String sql = "select fmetaver, fdata from t_log_metaversion where fentryid = ?";
        SqlParameter[] params = new SqlParameter[1];
        // -5 is the JDBC BIGINT type code, matching the Long id.
        params[0] = new SqlParameter(":fentryid", -5, id);
        return DB.query(DBRoute.log, sql, params, rs -> {
            if (rs.next()) {
                MetaLog metaLog = new MetaLog();
                metaLog.setXml(rs.getString("fdata"));
                metaLog.setVersion(rs.getLong("fmetaver"));
                return metaLog;
            }
            // When no entry matches, the result is null rather than an empty log.
            return null;
        });
    }

    public static String getXmlById(String id) {
        List<DeployFile> deployFiles = MetadataDao.getFormDeployFile(id);
        // Only the first deploy file's content is returned; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return deployFiles.get(0).getFileContent();
    }

    public static long getVersionById(String id) {
        String sql = "select fversion from t_meta_formdesign where fid = ?";
        SqlParameter[] params = new SqlParameter[1];
        // 12 is the JDBC VARCHAR type code, matching the string id.
        params[0] = new SqlParameter(":fid", 12, id);
        return DB.query(DBRoute.meta, sql, params, rs -> {
            if (rs.next()) {
                return rs.getLong("fversion");
            }
            return null;
        });
    }

    public static Map<String, String> getAppIdAndUnitId(String formId) {
        String sql = String.format("select fbizappid, fbizunitid from %s where fformid = ? ", "t_meta_bizunitrelform");
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fformid", 12, formId);
        ResultSetHandler<Map<String, String>> action = rs -> {
            // Only the first matching row is read, stored under the keys bizAppId and bizUnitId;
            // with no row the handler returns null, not an empty map.
            Map<String, String> res = new HashMap<>(2);
            if (rs.next()) {
                final String bizAppId = rs.getString("fbizappid");
                final String bizUnitId = rs.getString("fbizunitid");
                res.put("bizAppId", bizAppId);
                res.put("bizUnitId", bizUnitId);
                return res;
            }

            return null;
        };
        return  DB.query(DBRoute.meta, sql, params, action);
    }

    public static List<String> deployBizExtMetadata(String content) {
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content, null);
        // The single id returned by the overload below is wrapped in a new list.
        String id = deployBizExtMetadata(deployNew);
        List<String> list = new ArrayList<>();
        list.add(id);
        return list;
    }


    public static String deployBizExtMetadata(DeployMetadata deployNew) {
        String formId = deployNew.getId();
        IDataEntityType dataEntityType = OrmUtils.getDataEntityType(BizObjExtMeta.class);
        // The stored record is loaded by the deploy id, so its id and any fields not set below
        // keep their stored values in the update.
        BizObjExtMeta bizObjExtMeta = (BizObjExtMeta) BusinessDataReader.read(formId, dataEntityType, false);
        List<AbstractDesignMeta> designDatas = deployNew.getDesignMetas();
        // A form meta sets the form XML, modifier and modify date, while an entity meta sets only
        // the entity XML; if several metas of one kind appear, the last one wins.
        for (AbstractDesignMeta designMeta : designDatas) {
            if (designMeta instanceof DesignFormMeta) {
                bizObjExtMeta.setFormdata(designMeta.getDataXml());
                // The modifier id is parsed as a long, so a non-numeric value throws
                // NumberFormatException.
                bizObjExtMeta.setModifierId(Long.parseLong(((DesignFormMeta) designMeta).getModifierId()));
                bizObjExtMeta.setModifyDate(((DesignFormMeta) designMeta).getModifyDate());
            } else if (designMeta instanceof DesignEntityMeta) {
                bizObjExtMeta.setEntitydata(designMeta.getDataXml());
            }
        }
        // Each deploy sets the status to '1' along with the new data.
        String sql = "update t_meta_bizobj_ext"
                + " set fformdata_tag = ? ,fentitydata_tag = ? ,fmodifydate = ? ,fmodifier = ?, fstatus = '1' where fid = ? ";
        DB.execute(DBRoute.meta, sql,
                new Object[]{bizObjExtMeta.getFormdata(), bizObjExtMeta.getEntitydata(),
                        bizObjExtMeta.getModifyDate(), bizObjExtMeta.getModifierId(), bizObjExtMeta.getId()});

        //清除扩展对象缓存
        DesignerDataUtil.clearBizExtCache(bizObjExtMeta.getId());
        // The caller gets the master id when one is present, otherwise the deploy id.
        return deployNew.getMasterId() == null ? deployNew.getId() : deployNew.getMasterId();
    }
}
