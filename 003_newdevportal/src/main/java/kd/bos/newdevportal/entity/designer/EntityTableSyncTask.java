/*
 * Scheduled task that rebuilds the table dictionary from scratch. It collects the ids of entity
 * designs whose ftype is not '2', deletes every row of t_meta_tableref and t_meta_tabledict, and
 * refills them through EntityTableDictUtil. Progress is reported at 10 and at 100, and the result
 * map is sent both as the final progress text and as custom data.
 */
package kd.bos.newdevportal.entity.designer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 数据表字典同步任务：按全部业务对象（ftype 不是 '2' 的实体设计）的元数据重建数据表字典（表及其所属实体）；
 * 完成时返回结果（msg、msgType：success 或 error）
 */
public class EntityTableSyncTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(EntityTableSyncTask.class);
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> result = new HashMap<>(2);
        try {
            // The ids are read before anything is deleted.
            List<String> entityIds = DB.query(DBRoute.meta, "select fid from t_meta_entitydesign where ftype != '2'", rs -> {
                List<String> ids = new ArrayList<>(16);
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
                return ids;
            });
            feedbackProgress(10, ResManager.loadKDString("正在同步数据表", "EntityTableSyncTask_0", BOS_DEVPORTAL_NEW_PLUGIN), null);
            // Both tables are emptied first and then refilled entirely from the metadata.
            DB.execute(DBRoute.meta, "delete from t_meta_tableref");
            DB.execute(DBRoute.meta, "delete from t_meta_tabledict");
            // Filled by batchUpdateEntityTableDict and then written by insertTableDict; its entry
            // count is the table count shown in the success message.
            ConcurrentHashMap<String, Map<String, Object>> tableNameMapping = new ConcurrentHashMap<>(16);
            EntityTableDictUtil.batchUpdateEntityTableDict(entityIds, tableNameMapping);
            EntityTableDictUtil.insertTableDict(tableNameMapping);
            result.put("msgType", "success");
            result.put("msg", String.format(ResManager.loadKDString("同步完成，共%s张数据表。", "EntityTableSyncTask_1", BOS_DEVPORTAL_NEW_PLUGIN), tableNameMapping.size()));
        } catch (RuntimeException e) {
            log.error(e);
            result.put("msgType", "error");
            result.put("msg", e.getMessage());
        }
        // Runs after success and after a caught runtime exception, sending 100 percent progress
        // with the JSON result, such as {"msgType":"error","msg":"..."}.
        feedbackProgress(100, JSON.toJSONString(result), null);
        feedbackCustomdata(result);
    }
}
