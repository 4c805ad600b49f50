/*
 * Reports one snapshot of extension-design usage. It fills a map with fixed table, department and
 * scene tags. It then runs one aggregate query over form designs joined to their extension rows
 * and business apps. The distinct app count, total extension count and published count are stored
 * as numExt10, numExt11 and numExt12.
 */
package kd.bos.designer.bizobjext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.portal.datalog.service.IDataCollectService;

/**
 * 补充设计数据上报的DataCollectService实现类
 */
public class BizObjectExtDataCollectServiceImpl implements IDataCollectService {

    /**
     * 单次数据上报
     *
     * @return dataMap
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> collectData() {
        Map<String, Object> data = new HashMap<>(8);
        // 业务属性
        data.put("table_name", "t_meta_bizobj_ext");
        data.put("department", "kddm");
        data.put("business_scene", "sysext");
        // 数字属性扩展(默认为0)
        data.put("numExt10", 0);
        data.put("numExt11", 0);
        data.put("numExt12", 0);
        // Rows come from t_meta_bizobj_ext joined to its form design and that form's app; the sum
        // counts rows whose fispublished is '1', which DesignerDataUtil.updatePublishStatus sets
        // on publish.
        String sql = "select count(distinct tmb.fmasterid) as fbizappid, sum(case when tmbe.fispublished = '1' then 1 else 0 end ) ,count(1)\n" +
                "from t_meta_formdesign tmf inner join t_meta_bizobj_ext tmbe on tmf.fid = tmbe.fid \n" +
                "inner join t_meta_bizapp tmb on tmf.fbizappid = tmb.fid";
        Map<String, Object> countMap = DB.query(DBRoute.meta, sql, new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws SQLException {
                Map<String, Object> map = new HashMap<>(16);
                // An aggregate with no GROUP BY yields one row, so the loop writes each key once;
                // values are read as strings.
                while (rs.next()) {
                    map.put("extAppCount", rs.getString("fbizappid"));
                    map.put("extObjectCount", rs.getString("count"));
                    map.put("releaseObjectCount", rs.getString("sum"));
                }
                return map;
            }
        });
        // These overwrite the 0 defaults set above; a key the handler never set puts null instead.
        data.put("numExt10", countMap.get("extAppCount"));
        data.put("numExt11", countMap.get("extObjectCount"));
        data.put("numExt12", countMap.get("releaseObjectCount"));
        return data;
    }

    /**
     * 批量数据上报
     *
     * @return null
     */
    @Override
    public List<Map<String, Object>> collectBatchData() {
        return null;
    }
}
