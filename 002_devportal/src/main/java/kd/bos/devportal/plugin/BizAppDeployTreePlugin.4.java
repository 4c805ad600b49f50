package kd.bos.devportal.plugin;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {
	// Default implementation backed by AppMetaServiceHelper
	private IAppMetaServiceHelper appMetaServiceHelper = new IAppMetaServiceHelper() {
		@Override
		public AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime) {
			return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, runtime);
		}
	};

	private void addNode(String bizAppId) {

		TreeView righttree = (TreeView) getView().getControl("treeviewselect");
		TreeView lefttree = (TreeView) getView().getControl("treeviewap");
		List<String> leftSelectIds = lefttree.getTreeState().getCheckedNodeIds();
		if (leftSelectIds.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择需要制作的元数据。", "BizAppDeployTreePlugin_30", "bos-devportal-plugin", new Object[0]));
			return;
		}
		// Only menu and function-group nodes count here, because exporting them overwrites the
		// target environment.
		int leftAppSize = 0;
		for (String leftNode : leftSelectIds) {
			if (!leftNode.endsWith("#menu") && !leftNode.endsWith("#fp")) {
				continue;
			}
			leftAppSize++;
		}
		// The overwrite warning is shown once per page. The cache flag suppresses it on later
		// adds.
		boolean isFirst = getPageCache().get("isFirst") == null;
		if (isFirst && leftAppSize > 0) {
			getPageCache().put("isFirst", "false");
			getView().showTipNotification(ResManager.loadKDString("请注意，导出应用（包括菜单与分组）会在导入或发布后完全覆盖到对应环境中。", "BizAppDeployTreePlugin_43", "bos-devportal-plugin", new Object[0]));
		}
		List<TreeNode> deployappList = this.getRightNodesList();
		if (deployappList.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择需要制作的数据。", "BizAppDeployTreePlugin_31", "bos-devportal-plugin", new Object[0]));
			return;
		}
		righttree.addNodes(deployappList);
		righttree.updateNodes(deployappList);
		// With exactly one checked node, the right tree reveals it. A parent is shown and expanded
		// itself, and a leaf reveals its parent instead.
		if (leftSelectIds.size() == 1) {
			List<Map<String, Object>> selectNodes = lefttree.getTreeState().getSelectedNodes();
			Map<String, Object> selectNodeInfo = selectNodes.get(0);
			String nodeId = (String) selectNodeInfo.get("id");
			String parentNodeId = (String) selectNodeInfo.get("parentid");
			boolean isParent = (Boolean) selectNodeInfo.get("isParent");
			if (isParent) {
				righttree.showNode(nodeId);
				righttree.expand(nodeId);
			} else {
				righttree.showNode(parentNodeId);
				righttree.expand(parentNodeId);
			}
		}
	}

	private List<TreeNode> getRightNodesList() {
		List<Map<String, Object>> cloudMenu = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> appMenu = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> pageMenu = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> scriptMenu = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> schemaMenu = new ArrayList<Map<String, Object>>();
		TreeView lefttree = (TreeView) getView().getControl("treeviewap");
		List<Map<String, Object>> selectNodes = lefttree.getTreeState().getSelectedNodes();
		String selectNodesCache = getPageCache().get("selecttreenodes");
		List<Map<String, Object>> selectNodeCacheList = new ArrayList<Map<String, Object>>();
		if (StringUtils.isNotBlank(selectNodesCache)) {
			// The page cache keeps every node selected so far, so each call merges the current
			// left-tree selection into the earlier ones, skipping maps already present. The right
			// tree is always rebuilt from this accumulated list.
			selectNodeCacheList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(selectNodesCache, List.class);
			for (Map<String, Object> selectNode : selectNodes) {
				if (selectNodeCacheList.contains(selectNode)) {
					continue;
				}
				selectNodeCacheList.add(selectNode);
			}
		} else {
			for (Map<String, Object> selectNode : selectNodes) {
				selectNodeCacheList.add(selectNode);
			}
		}
		String selectTreeNodesValue = SerializationUtils.toJsonString(selectNodeCacheList);
		getPageCache().put("selecttreenodes", selectTreeNodesValue);
		List<String> selectAppIdList = new ArrayList<String>();
		for (Map<String, Object> selectNodeMap : selectNodeCacheList) {
			String bizId = (String) selectNodeMap.get("id");
			String bizParent = (String) selectNodeMap.get("parentid");
			// The suffix checks run in order and the first match wins. Cloud and schema nodes are
			// grouped under their parent id, and the other kinds under their own id.
			if (bizId.endsWith("#cld")) {
				AppPackageUtil.pushSourceToCollection(cloudMenu, selectNodeMap, bizParent, selectAppIdList, 2);
			} else if (bizId.endsWith("#app")) {
				AppPackageUtil.pushSourceToCollection(appMenu, selectNodeMap, bizId, selectAppIdList, 0);
			} else if (bizId.endsWith("_page")) {
				AppPackageUtil.pushSourceToCollection(pageMenu, selectNodeMap, bizId, selectAppIdList, 0);
			} else if (bizId.endsWith("_script")) {
				AppPackageUtil.pushSourceToCollection(scriptMenu, selectNodeMap, bizId, selectAppIdList, 0);
			} else if (bizId.indexOf("schemasec") != -1) {
				AppPackageUtil.pushSourceToCollection(schemaMenu, selectNodeMap, bizParent, selectAppIdList, 2);
			} else if (bizId.endsWith("#menu")) {
				AppPackageUtil.pushSourceToCollection(appMenu, selectNodeMap, bizParent, selectAppIdList, 0);
			} else if (bizId.endsWith("#fp")) {
				AppPackageUtil.pushSourceToCollection(appMenu, selectNodeMap, bizParent, selectAppIdList, 0);
			}
			JSONArray firNodesArr = AppPackageUtil.getFirNodes();
			for (Object firNodeObj : firNodesArr) {
				JSONObject firNode = (JSONObject) firNodeObj;
				String firNodeId = firNode.getString("id");
				if (!bizId.contains(firNodeId)) {
					continue;
				}
				// Assumes any id containing a first-level node id has at least three '#'-separated
				// parts, the third being the app id. Otherwise the index throws.
				String bizAppId = bizId.split("#")[2];
				if (selectAppIdList.contains(bizAppId)) {
					continue;
				}
				selectAppIdList.add(bizAppId);
			}
			// Only second-level page/script nodes and workbench menu nodes register their app
			// through the parent id. Every other kind stops here.
			if (!(bizId.endsWith("#secpage") || bizId.endsWith("#secscript") || bizId.startsWith("workbench#sysmenu") || bizId.startsWith("workbench#permenu"))) {
				continue;
			}
			// The parent id must also have at least three '#'-separated parts. The third is taken
			// as the app id and added only once.
			String bizAppId = bizParent.split("#")[2];
			if (selectAppIdList.contains(bizAppId)) {
				continue;
			}
			selectAppIdList.add(bizAppId);
		}
		List<TreeNode> addNodeList = new ArrayList<TreeNode>(selectAppIdList.size());
		Map<String, String> treeNodeMap = new LinkedHashMap<String, String>();
		for (String bizAppId : selectAppIdList) {
			AppMetadata appMeta = this.appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
			// Apps whose metadata cannot be loaded get no node at all.
			if (appMeta == null) {
				continue;
			}
			String industryName = "";
			if (StringUtils.isNotBlank(appMeta.getIndustryId())) {
				long bizappIndustryId = appMeta.getIndustryId();
				DynamicObject industryObject = this.businessDataServiceHelper.loadSingleFromCache(Long.valueOf(bizappIndustryId), "bos_devp_industry", "name");
				if (StringUtils.isNotBlank(industryObject)) {
					industryName = this.businessDataServiceHelper.loadSingleFromCache(Long.valueOf(bizappIndustryId), "bos_devp_industry").getLocaleString("name")
							.getLocaleValue();
				}
			}
			String firNodeText = String.format(ResManager.loadKDString("【%s】已选元数据", "BizAppDeployTreePlugin_32", "bos-devportal-plugin", new Object[0]), appMeta.getName().getLocaleValue());
			if (StringUtils.isNotBlank(industryName)) {

				firNodeText = String.format(ResManager.loadKDString("【%1$s(%2$s)】已选元数据", "BizAppDeployTreePlugin_33", "bos-devportal-plugin", new Object[0]), appMeta.getName().getLocaleValue(),
						industryName);
			}
			TreeNode appNode = new TreeNode("rootnode", bizAppId, firNodeText);
			addNodeList.add(appNode);
			cloudMenu.forEach(cloudInfo -> {
				String cloudParentID = (String) cloudInfo.get("parentid");
				// Matching is by substring, so any cloud entry whose parent id contains this app
				// id is attached here.
				if (cloudParentID.indexOf(bizAppId) != -1) {
					String cloudNodeId = (String) cloudInfo.get("id");
					String cloudName = (String) cloudInfo.get("text");
					TreeNode cloudFirMenu = new TreeNode(bizAppId, cloudParentID, ResManager.loadKDString("业务云", "BizAppDeployTreePlugin_3", "bos-devportal-plugin", new Object[0]));
					appNode.addChild(cloudFirMenu);
					TreeNode cloudSecMenu = new TreeNode(cloudParentID, cloudNodeId, cloudName);
					cloudFirMenu.addChild(cloudSecMenu);
				}
			});
			if (!appMenu.isEmpty()) {
				String appFirId = bizAppId + "#app";
				TreeNode appFirMenu = new TreeNode(bizAppId, appFirId, ResManager.loadKDString("应用信息(包括菜单、功能分组)", "BizAppDeployTreePlugin_0", "bos-devportal-plugin", new Object[0]));
				appNode.addChild(appFirMenu);
				List<TreeNode> menus = new ArrayList<TreeNode>();
				List<TreeNode> functionPackets = new ArrayList<TreeNode>();
				for (Map<String, Object> appInfo : appMenu) {
					String appParentID = (String) appInfo.get("parentid");
					String appId = (String) appInfo.get("id");
					if (appId.endsWith("#menu")) {
						String appName = (String) appInfo.get("text");
						menus.add(new TreeNode(appParentID, appId, appName));
						continue;
					}
					if (!appId.endsWith("#fp")) {
						continue;
					}
					String appName = (String) appInfo.get("text");
					functionPackets.add(new TreeNode(appParentID, appId, appName));
				}
				if (!menus.isEmpty()) {
					String menuNodeId = bizAppId + "#app_menu";
					String menuText = ResManager.loadKDString("菜单", "BizAppDeployTreePlugin_40", "bos-devportal-plugin", new Object[0]);
					TreeNode appMenus = new TreeNode(appFirId, menuNodeId, menuText);
					appMenus.addChildren(menus);
					appFirMenu.addChild(appMenus);
				}
				if (!functionPackets.isEmpty()) {
					String fpNodeId = bizAppId + "#app_fp";
					String fpText = ResManager.loadKDString("功能分组", "BizAppDeployTreePlugin_41", "bos-devportal-plugin", new Object[0]);
					TreeNode appFunctionPackets = new TreeNode(appFirId, fpNodeId, fpText);
					appFunctionPackets.addChildren(functionPackets);
					appFirMenu.addChild(appFunctionPackets);
				}
			}
			if (!pageMenu.isEmpty()) {
				String pageNodeId = "pagemeta#firmenu#" + bizAppId;
				chooseNode(pageMenu, bizAppId, appNode,
						ResManager.loadKDString("页面", "BizAppDeployTreePlugin_1", "bos-devportal-plugin", new Object[0]),
						pageNodeId, "#secpage");
			}
			if (!scriptMenu.isEmpty()) {
				String scriptNodeId = "scriptmeta#firmenu#" + bizAppId;
				chooseNode(scriptMenu, bizAppId, appNode,
						ResManager.loadKDString("脚本", "BizAppDeployTreePlugin_2", "bos-devportal-plugin", new Object[0]),
						scriptNodeId, "#secscript");
			}
			if (schemaMenu != null && schemaMenu.size() > 0) {
				TreeNode firNode = new TreeNode();
				boolean schemaFlag = true;
				JSONArray schemaArray = new JSONArray();
				for (Map<String, Object> schemaInfo : schemaMenu) {
					String secParentId = (String) schemaInfo.get("parentid");
					if (secParentId.indexOf(bizAppId) == -1) {
						continue;
					}
					// The "自定义控件方案" header is created only for the first matching entry, so an app
					// without schema entries gets no empty header.
					if (schemaFlag) {
						firNode = new TreeNode(bizAppId, secParentId,
								ResManager.loadKDString("自定义控件方案", "BizAppDeployTreePlugin_35", "bos-devportal-plugin", new Object[0]));
						appNode.addChild(firNode);
						schemaFlag = false;
					}
					String secId = (String) schemaInfo.get("id");
					String secText = (String) schemaInfo.get("text");
					// Assumes the text holds at least one '-' with the schema id after it, e.g.
					// "x-123" gives "123".
					String schemaId = secText.split("-")[1];
					schemaArray.add(schemaId);
					// Rewritten after each add, so the cache always holds the array built so far.
					getPageCache().put("schemaarray", schemaArray.toString());
					TreeNode secNode = new TreeNode(secParentId, secId, secText);
					firNode.addChild(secNode);
				}
			}
			// An app node that received no children is dropped from the result and is not cached.
			List<TreeNode> appChildNodes = appNode.getChildren();
			if (appChildNodes == null) {
				addNodeList.remove(appNode);
			} else {
				treeNodeMap.put(bizAppId, SerializationUtils.toJsonString(appNode));
			}
		}
		getPageCache().put("selectappids", SerializationUtils.toJsonString(selectAppIdList));
		if (!treeNodeMap.isEmpty()) {
			// Each app's serialized subtree is stored under its app id, alongside "selectappids".
			getPageCache().put(treeNodeMap);
		}
		return addNodeList;
	}

	/**
	 * Builds a three-level branch for one app: a group header, one node per function packet (or
	 * "无分组"), and the selected items under each.
	 */
	private void chooseNode(final List<Map<String, Object>> tirMenu, final String bizAppId, final TreeNode appNode, final String firMenuName, final String firMenuId,
							final String secNum) {
		// Collects the distinct second-level parent ids that belong to this app, keeping
		// first-seen order.
		List<String> tirParentIds = new ArrayList<String>();
		for (int i = 0; i < tirMenu.size(); ++i) {
			Map<String, Object> tirMap = tirMenu.get(i);
			String sourceId = (String) tirMap.get("id");
			String tirParentId = (String) tirMap.get("parentid");
			if (tirParentIds.contains(tirParentId) || sourceId.indexOf(bizAppId) == -1) {
				continue;
			}
			tirParentIds.add(tirParentId);
		}
		boolean sourceFlag = true;
		TreeNode firMetaMenu = new TreeNode();
		// Expects non-null metadata. The caller only gets here after the same lookup returned
		// metadata for this app.
		AppMetadata appMeta = this.appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		List<AppFunctionPacketElement> functionPacketElements = appMeta.getAppFunctionPackets();
		for (String sectId : tirParentIds) {
			// Every collected parent id must contain secNum, or indexOf returns -1 and substring
			// throws. For example, "u1#secpage" with "#secpage" gives unit id "u1".
			String unitId = sectId.substring(0, sectId.indexOf(secNum));
			for (AppFunctionPacketElement functionElement : functionPacketElements) {
				String funcType = functionElement.getType();
				// Packets of type "1" never get a node here.
				if ("1".equals(funcType)) {
					continue;
				}
				String functionId = functionElement.getId();
				if (!unitId.equals(functionId)) {
					continue;
				}
				// The group header is added lazily, on the first packet that matches, and at most
				// once per call.
				if (sourceFlag) {
					firMetaMenu = new TreeNode(bizAppId, firMenuId, firMenuName);
					appNode.addChild(firMetaMenu);
					sourceFlag = false;
				}
				String bizUnitName = functionElement.getName().getLocaleValue();
				TreeNode secMetaMenu = new TreeNode(firMenuId, sectId, bizUnitName);
				firMetaMenu.addChild(secMetaMenu);
				tirMenu.forEach(thiMenuInfo -> {
					String tirId = (String) thiMenuInfo.get("id");
					String tirParentId1 = (String) thiMenuInfo.get("parentid");
					String tirText = (String) thiMenuInfo.get("text");
					// An item is attached only if the part of its id before the first '#' is
					// exactly this app id and its parent is the current section.
					String sourceAppId = tirId.split("#")[0];
					if (sectId.equals(tirParentId1) && sourceAppId.equals(bizAppId)) {
						TreeNode thiMetaMenu = new TreeNode(tirParentId1, tirId, tirText);
						secMetaMenu.addChild(thiMetaMenu);
					}
				});
			}
			// "noUnitId" marks items without a function packet. They are grouped under a "无分组"
			// node with the same section id.
			if (unitId.equals("noUnitId")) {
				if (sourceFlag) {
					firMetaMenu = new TreeNode(bizAppId, firMenuId, firMenuName);
					appNode.addChild(firMetaMenu);
					sourceFlag = false;
				}
				TreeNode secMetaMenu = new TreeNode(firMenuId, sectId, ResManager.loadKDString("无分组", "BizAppDeployTreePlugin_44", "bos-devportal-plugin", new Object[0]));
				firMetaMenu.addChild(secMetaMenu);
				tirMenu.forEach(thiMenuInfo -> {
					String tirId = (String) thiMenuInfo.get("id");
					String tirParentId1 = (String) thiMenuInfo.get("parentid");
					String sourceAppId = tirId.split("#")[0];
					if (sectId.equals(tirParentId1) && sourceAppId.equals(bizAppId)) {
						String tirText = (String) thiMenuInfo.get("text");
						TreeNode thiMetaMenu = new TreeNode(tirParentId1, tirId, tirText);
						secMetaMenu.addChild(thiMetaMenu);
					}
				});
			}
		}
	}
}
