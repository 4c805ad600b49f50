/*
 * Builds the app-workbench branch of an app's deployment tree, grouping portal schemes into a
 * global-scheme sub-node and a personal-scheme sub-node, and exports the chosen schemes.
 * queryProtalSchemaDatas picks which app's schemes to read and orders them by schemetype.
 * createTreeNodes walks that ordered list and creates each group node lazily. exportDeployDatas
 * parses the selected IDs and lets AppPackageUtil.exportPageScheme write the files.
 */
package kd.bos.devportal.upgrade.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.upgrade.service.PortalSchemaDataDeployService;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;

public class PortalSchemaDataDeployServiceImpl extends PortalSchemaDataDeployService {
	private static final Log logger = LogFactory.getLog(PortalSchemaDataDeployServiceImpl.class);
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	@Override
	public Map<String, Object> createTreeNodes(@NotNull String appId, @NotNull String entityNum,
			@NotNull TreeNode parentNode) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", true);
		// The metadata loads outside the try, so a failure here propagates instead of being
		// reported in the result map.
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
		DynamicObjectCollection protalSchemaColl = null;
		try {
			protalSchemaColl = queryProtalSchemaDatas(appMeta);
		} catch (Exception e) {
			String errMsg = String.format(
					ResManager
							.loadKDString("%1$s 加载【应用工作台】时出现错误，详情如下: %2$s",
									"PortalSchemaDataDeployServiceImpl_0", BOS_DEVPORTAL_PLUGIN),
					parentNode.getText(), ExceptionUtils.getExceptionStackTraceMessage(e));
			logger.error(errMsg);
			resultMap.put("success", false);
			resultMap.put("message", errMsg);
		}

		// The collection stays null when the query threw, and an empty result adds no workbench
		// node.
		if (protalSchemaColl != null && !protalSchemaColl.isEmpty()) {
			logger.info(String.format("应用(%1$s)下查询到 %2$s 条应用工作台/首页方案数据", appMeta.getAppElement().getNumber(),
					protalSchemaColl.size()));
			TreeNode protalSchemaNode = AppPackageUtil.geneConfNode(parentNode.getId(), entityNum,
					ResManager.loadKDString("应用工作台", "PortalSchemaDataDeployServiceImpl_1", BOS_DEVPORTAL_PLUGIN));
			parentNode.addChild(protalSchemaNode);
			// Each flag lets its group node be created only once, on the first row of that type.
			// protalSchemaSubNode holds the group that data rows are attached to. Because the rows
			// arrive sorted by schemetype, all "1" rows come before all "3" rows. For example,
			// types 1, 1, 3 give one global node with two children, then one personal node with
			// one child.
			boolean sysSchema = true, personalSchema = true;
			TreeNode protalSchemaSubNode = new TreeNode();
			for (DynamicObject protalSchemaObj : protalSchemaColl) {
				String protalSchemeId = protalSchemaObj.getString("id");
				// The displayed name is the localized value of the multilingual name field.
				String protalSchemeName = protalSchemaObj.getLocaleString("name").getLocaleValue();
				String protalSchemeType = protalSchemaObj.getString("schemetype");
				if ("1".equals(protalSchemeType)) {
					if (sysSchema) {
						protalSchemaSubNode = AppPackageUtil.geneConfNode(protalSchemaNode.getId(), protalSchemeType,
								ResManager.loadKDString("全局方案", "PortalSchemaDataDeployServiceImpl_2",
										BOS_DEVPORTAL_PLUGIN));
						protalSchemaNode.addChild(protalSchemaSubNode);
						sysSchema = false;
					}
					TreeNode protalSchemaDataNode = AppPackageUtil.geneConfNode(protalSchemaSubNode.getId(),
							protalSchemeId, protalSchemeName);
					protalSchemaSubNode.addChild(protalSchemaDataNode);
				} else if ("3".equals(protalSchemeType)) {
					if (personalSchema) {
						protalSchemaSubNode = AppPackageUtil.geneConfNode(protalSchemaNode.getId(), protalSchemeType,
								ResManager.loadKDString("个性方案", "PortalSchemaDataDeployServiceImpl_3",
										BOS_DEVPORTAL_PLUGIN));
						protalSchemaNode.addChild(protalSchemaSubNode);
						personalSchema = false;
					}
					TreeNode protalSchemaDataNode = AppPackageUtil.geneConfNode(protalSchemaSubNode.getId(),
							protalSchemeId, protalSchemeName);
					protalSchemaSubNode.addChild(protalSchemaDataNode);
				}
			}
		}
		return resultMap;
	}

	/**
	 * 查询应用工作台/首页方案分录.
	 * 
	 * @param appMeta 当前应用元数据
	 */
	private DynamicObjectCollection queryProtalSchemaDatas(AppMetadata appMeta) {
		QFilter filter;
		String masterAppId = appMeta.getMasterId(), appId = appMeta.getId();
		String appType = appMeta.getDevType();
		// When devType is "2", the schemes are read under the master app's ID instead of this
		// app's own ID.
		if ("2".equals(appType)) {
			filter = new QFilter("bizapp", "=", masterAppId);
		} else {
			filter = new QFilter("bizapp", "=", appId);
		}
		String selectFields = "id, number, name, schemetype";
		// Sorting by schemetype is what lets the single shared sub-node variable in
		// createTreeNodes switch groups only once.
		return ORM.create().query("portal_scheme", selectFields, filter.toArray(), "schemetype");
	}
	
	@Override
	public Map<String, Object> exportDeployDatas(String entityNum, @NotNull List<String> dataIdList, String expFileName,
			@NotNull String exportPath, Object... params) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", true);
		// IDs are trimmed and parsed to Long. A non-numeric ID throws NumberFormatException, which
		// is not caught here.
		List<Long> portalSchemaIds = dataIdList.stream().map(s -> Long.parseLong(s.trim()))
				.collect(Collectors.toList());
		List<String> portalSchemaSqlNameList = new ArrayList<>();
		// exportPageScheme fills the list with SQL file names and returns the flag stored as
		// "hasxmlflag". "success" is never set to false in this method.
		boolean hasXmlFlag = AppPackageUtil.exportPageScheme(portalSchemaIds, exportPath, portalSchemaSqlNameList);
		resultMap.put("sqlfilename", SerializationUtils.toJsonString(portalSchemaSqlNameList));
		resultMap.put("hasxmlflag", hasXmlFlag);
		return resultMap;
	}
}
