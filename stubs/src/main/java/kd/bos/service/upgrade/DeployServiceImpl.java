// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service.upgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Runs each statement of the SQL list on the embedded database and records the deploy in the transcript. */
public class DeployServiceImpl implements DeployService {
    @Override
    public Map<String, Object> deploySql(Map<String, Object> sqlParam, List<String> sqlList) {
        int count = 0;
        for (String sql : sqlList) {
            if (sql != null && !sql.trim().isEmpty()) {
                DB.execute(DBRoute.of(String.valueOf(sqlParam.getOrDefault("dbkey", "sys"))), sql);
                count++;
            }
        }
        if (standin.Host.last() != null) standin.Host.last().record("deploySql " + sqlParam.get("ksqlname") + ": " + count + " statements");
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("count", count);
        return result;
    }
}
