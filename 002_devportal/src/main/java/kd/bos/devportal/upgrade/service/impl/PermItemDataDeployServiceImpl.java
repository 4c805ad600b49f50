/*
 * Builds the permission-item branch of an app's deployment tree and exports the chosen items as
 * SQL. createTreeNodes calls queryPermItemDatas, which calls getAllPermItems. getAllPermItems
 * takes the app plus the apps on its inherit path, finds their entity forms, and collects the
 * permission item IDs declared by each form. The matching perm_permitem rows then become one child
 * node each. exportDeployDatas hands the export to AppPackageUtil and returns the SQL file name
 * wrapped in a JSON list.
 */
package kd.bos.devportal.upgrade.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.upgrade.service.PermItemDataDeployService;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;

public class PermItemDataDeployServiceImpl extends PermItemDataDeployService {
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final Log logger = LogFactory.getLog(PermItemDataDeployServiceImpl.class);

	@Override
	public Map<String, Object> createTreeNodes(@NotNull String appId, @NotNull String entityNum,
			@NotNull TreeNode parentNode) {
		// The result map starts as a success, and only the catch block below switches it to false
		// and adds a message. Callers read the "success" and "message" keys.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", true);
		DynamicObjectCollection permItemColl = null;
		try {
			permItemColl = queryPermItemDatas(appId);
		} catch (Exception e) {
			// The error text carries the parent node's text and the full stack trace. It is logged
			// and returned rather than rethrown, so tree building goes on without a
			// permission-item node.
			String errMsg = String.format(
					ResManager
							.loadKDString("%1$s 加载【权限项】时出现错误，详情如下: %2$s",
									"PermItemDataDeployServiceImpl_0", BOS_DEVPORTAL_PLUGIN),
					parentNode.getText(), ExceptionUtils.getExceptionStackTraceMessage(e));
			logger.error(errMsg);
			resultMap.put("success", false);
			resultMap.put("message", errMsg);
		}

		// The collection is still null if the query threw. An empty result also adds nothing, so
		// the parent gains this node only when at least one item exists.
		if (permItemColl != null && !permItemColl.isEmpty()) {
			logger.info(String.format("应用(%1$s)下查询到 %2$s 条权限项", appId, permItemColl.size()));
			TreeNode permItemNode = AppPackageUtil.geneConfNode(parentNode.getId(), entityNum,
					ResManager.loadKDString("权限项", "PermItemDataDeployServiceImpl_1", BOS_DEVPORTAL_PLUGIN));
			parentNode.addChild(permItemNode);
			// createDataNode hangs each queried row under the new permission-item node.
			AppPackageUtil.createDataNode(permItemColl, permItemNode);
		}
		return resultMap;
	}

	/**
	 * 查询权限项.(包括继承应用的权限项)
	 * 
	 * @param appId 应用id
	 */
	private DynamicObjectCollection queryPermItemDatas(Object appId) {
		// The IDs come from every form of this app and of its inherited apps.
		QFilter permItemFilter = new QFilter("id", "in", getAllPermItems(appId));
		// Items whose number starts with "QXX" are left out of the tree.
		QFilter excludedFilter = new QFilter("number", "not like", "QXX%");
		return ORM.create().query("perm_permitem", new QFilter[] { permItemFilter, excludedFilter });
	}

	/**
	 * 根据应用ID获取其包含的权限项ID
	 * 
	 * @param appId 应用id
	 */
	private Set<String> getAllPermItems(Object appId) {
		Set<String> permItemIdSet = new HashSet<>();
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId.toString(), false);
		String inheritPath = appMeta.getInheritPath();
		// The list holds this app's ID together with the IDs on its inherit path.
		List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, appId.toString());
		QFilter filter = new QFilter("bizapp", "in", appIdList);
		// A set merges the IDs, so an item declared by several forms appears once.
		DynamicObjectCollection formColl = QueryServiceHelper.query("bos_entitymeta", "id, number", filter.toArray());
		for (DynamicObject formObj : formColl) {
			permItemIdSet.addAll(EntityMetadataCache.getPermissionItems(formObj.getString("number")));
		}
		return permItemIdSet;
	}

	@Override
	public Map<String, Object> exportDeployDatas(String entityNum, @NotNull List<String> dataIdList, String expFileName,
			@NotNull String exportPath, Object... params) {
		List<String> permItemSqlList = new ArrayList<>();
		// The map from expPreInsDataSql is returned as is, except that "sqlfilename" is rewritten
		// below.
		Map<String, Object> retMap = AppPackageUtil.expPreInsDataSql(entityNum, dataIdList, expFileName, exportPath);
		Object sqlFileName = retMap.get("sqlfilename");
		if (sqlFileName != null) {
			permItemSqlList.add(sqlFileName.toString());
		}
		// The value is always a JSON array. For example, "perm.sql" becomes ["perm.sql"], and an
		// absent name becomes [].
		retMap.put("sqlfilename", SerializationUtils.toJsonString(permItemSqlList));
		return retMap;
	}
}
