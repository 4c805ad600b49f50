// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service.upgrade;

import java.util.List;
import java.util.Map;

public interface DeployService {
    Map<String, Object> deploySql(Map<String, Object> sqlParam, List<String> sqlList);
}
