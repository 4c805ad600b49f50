// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.portal.datalog.service;

import java.util.List;
import java.util.Map;

/** Collects usage data that the host reports. */
public interface IDataCollectService {
    Map<String, Object> collectData();
    List<Map<String, Object>> collectBatchData();
}
