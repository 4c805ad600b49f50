/*
 * Builds the schedule-management branch of an app's deployment tree from background schedules and
 * exports the chosen ones. createTreeNodes resolves the app and its inherited apps, then asks
 * IScheduleDeployService for each app's schedules by app number and merges them into one
 * collection. exportDeployDatas passes the selected IDs and an overwrite flag to the same service,
 * which produces the whole result.
 */
package kd.bos.devportal.upgrade.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.upgrade.service.ScheduleDataDeployService;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;

public class ScheduleDataDeployServiceImpl extends ScheduleDataDeployService{
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final Log logger = LogFactory.getLog(ScheduleDataDeployServiceImpl.class);
	@Override
	public Map<String, Object> createTreeNodes(@NotNull String appId, @NotNull String entityNum,
			@NotNull TreeNode parentNode) {
		Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        String inheritPath = appMeta.getInheritPath();
        // The list holds this app's ID and the IDs on its inherit path, and schedules are gathered
        // for each of them.
        List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, appId);
        DynamicObjectCollection scheduleColl = new DynamicObjectCollection();
        try {
        	// If one app's query throws, the schedules already gathered stay in the collection. A
        	// node can then still be built from partial data while "success" is false.
        	for(String tmpAppId : appIdList) {
        		AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(tmpAppId, false);
        		IScheduleDeployService service = (IScheduleDeployService)ServiceFactory.getService(IScheduleDeployService.class);
        		scheduleColl.addAll(service.querySchedules(appMetadata.getNumber()));
        	}
        } catch (Exception e) {
            String errMsg = String.format(ResManager.loadKDString("%1$s 加载【后台调度任务】时出现错误，详情如下: %2$s",
            		"ScheduleDataDeployServiceImpl_0", BOS_DEVPORTAL_PLUGIN), parentNode.getText(),
                    ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(errMsg);
            resultMap.put("success", false);
            resultMap.put("message", errMsg);
        }
        // The collection is never null, so the only check needed is for emptiness, and the node is
        // added only when at least one schedule was found.
        if (!scheduleColl.isEmpty()) {
        	logger.info(String.format("微服务接口共获取到 %s 条调度管理数据。", scheduleColl.size()));
            TreeNode scheduleNode = AppPackageUtil.geneConfNode(parentNode.getId(), entityNum, ResManager.loadKDString("调度管理",
            		"ScheduleDataDeployServiceImpl_1", BOS_DEVPORTAL_PLUGIN));
            parentNode.addChild(scheduleNode);
            AppPackageUtil.createDataNode(scheduleColl, scheduleNode);
        }
        
        return resultMap;
	}
	
	@Override
	public Map<String, Object> exportDeployDatas(String entityNum, @NotNull List<String> dataIdList, String expFileName,
			@NotNull String exportPath, Object... params) {
		// Callers must pass the overwrite flag as the first extra argument, as a Boolean. With no
		// extra argument this line throws ArrayIndexOutOfBoundsException.
		Boolean isOverride = (Boolean)params[0];
        IScheduleDeployService service = (IScheduleDeployService)ServiceFactory.getService(IScheduleDeployService.class); 
		// The returned map, including its keys, comes wholly from the schedule service.
		return service.expScheduleDeployDatas(dataIdList, exportPath, isOverride);
	}
}
