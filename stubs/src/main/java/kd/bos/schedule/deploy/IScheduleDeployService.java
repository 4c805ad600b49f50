// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.deploy;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The schedule service's deploy part. */
public interface IScheduleDeployService {
    DynamicObjectCollection querySchedules(String appNumber);
    Map<String, Object> expScheduleDeployDatas(List<String> ids, String exportPath, Boolean isOverride);
    Map<String, Object> deploy(List<kd.bos.schedule.dataentity.AbstractDeployEntity> entities);
    void deployXml(Map<String, Object> params, String content);
}
