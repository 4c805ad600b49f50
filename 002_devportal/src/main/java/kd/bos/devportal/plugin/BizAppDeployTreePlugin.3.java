package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.isv.ISVService;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Plugin for the deploy wizard. It handles the buttons and the three dialog callbacks, and keeps
 * its state in the page cache as JSON strings.
 */
public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {

	private IAppMetaServiceHelper appMetaServiceHelper = new IAppMetaServiceHelper() {

		@Override
		public AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime) {
			return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, runtime);
		}
	};

	private IShowFormHelper showFormHelper = new IShowFormHelper() {

		@Override
		public ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
			return ShowFormHelper.createShowListForm(formId, isMultiSelect);
		}
	};

	@Override
	public void click(EventObject evt) {
		// Lower-cased, so every case label must be lower case.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
		switch(key) {
			case "btn_addnode":
				this.addNode(bizAppId);
				break;
			case "btn_delnode":
				this.deleteNode(bizAppId);
				break;
			case "nextstep":
			case "nextsource":
			case "nextinfo":
				this.nextStep(key);
				break;
			case "beforestep":
			case "beforesql":
			case "beforesource":
				this.beforeStep(key);
				break;
			case "metaconfirm":
				this.changeToConfirm();
				break;
			case "attachmentconfirm":
			case "sourceconfirm":
				this.changeToConfirm();
				break;
			case "infoconfirm":
				this.confirmToExport(bizAppId);
				break;
			case "addappmeta":
			case "addapplabel":
				this.addAppMeta();
				break;
			case "appseqbutton":
			case "appseqinfo":
				this.appSequenceConfirm();
				break;
			default:
		}

	}

	/**
	 * Needs selectappids in the page cache. The chosen order comes back through
	 * appsequencecallback.
	 */
	private void appSequenceConfirm() {

		String selectAppIds = this.getPageCache().get("selectappids");
		if (StringUtils.isBlank(selectAppIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。", "BizAppDeployTreePlugin_36", "bos-devportal-plugin", new Object[0]));
			return;
		}

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_installseq");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("selectappids", selectAppIds);
		CloseCallBack callBack = new CloseCallBack(this, "appsequencecallback");
		parameter.setCloseCallBack(callBack);
		getView().showForm(parameter);
	}

	/**
	 * Each action is handled only when the dialog returns data. A closed dialog without data
	 * changes nothing.
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		if ("addappcallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
			ListSelectedRowCollection rt = (ListSelectedRowCollection) evt.getReturnData();
			if (StringUtils.isNotBlank(rt)) {
				Object[] primaryKeyValues = rt.getPrimaryKeyValues();
				String appIdsValue = (String) this.getPageCache().get("appidsvalue");
				List<String> appIdsList = new ArrayList<>();
				Map<String, List<String>> extAppIdMap = new HashMap<>();
				if (StringUtils.isNotBlank(appIdsValue)) {
					appIdsList = (List<String>) SerializationUtils.fromJsonString(appIdsValue, List.class);
				}

				// With no cached list yet, the list is seeded with the form's own app and its
				// inherit path, so the pruning below also covers it.
				if (appIdsList.isEmpty()) {
					String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
					appIdsList.add(bizAppId);
					AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId);
					String inheritAppIds = appMetadata.getInheritPath();
					if (StringUtils.isNotBlank(inheritAppIds)) {
						// The inherit path is comma-separated, so "a,b" gives [a, b].
						extAppIdMap.put(bizAppId, Arrays.asList(inheritAppIds.split(",")));
					}
				}

				String sourceISV = ISVService.getISVInfo().getId();
				StringBuilder appNames = new StringBuilder();

				for(Object primaryKeyValue : primaryKeyValues) {
					String addAppId = (String)primaryKeyValue;
					AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(addAppId);
					String appName = appMetadata.getAppElement().getName().getLocaleValue();
					String appISV = appMetadata.getIsv();
					String inheritAppIds = appMetadata.getInheritPath();
					if (StringUtils.isNotBlank(inheritAppIds)) {
						extAppIdMap.put(addAppId, Arrays.asList(inheritAppIds.split(",")));
					}
					if (!appIdsList.contains(addAppId)) {
						// Only apps of the current developer are accepted, and never those whose
						// isv is kingdee. This matches the filter in addAppMeta. Rejected names
						// are collected for a single notification.
						if (sourceISV.equals(appISV) && !"kingdee".equalsIgnoreCase(appISV)) {
							appIdsList.add(addAppId);
							String leftAppIds = (String) this.getPageCache().get("leftappids");
							List<String> leftAppList = (List<String>) SerializationUtils.fromJsonString(leftAppIds, List.class);
							if (!leftAppList.contains(addAppId)) {
								leftAppList.add(addAppId);
								this.getPageCache().put("leftappids", SerializationUtils.toJsonString(leftAppList));
							}
						} else if (StringUtils.isBlank(appNames)) {
							appNames.append('【');
							appNames.append(appName);
							appNames.append('】');
						} else {
							appNames.append(" , ");
							appNames.append('【');
							appNames.append(appName);
							appNames.append('】');
						}
					}
				}

				// The full list is cached and drawn in the left tree before the inheritance
				// pruning below, so appidsvalue and treeviewap keep apps that the config tree
				// leaves out.
				appIdsValue = SerializationUtils.toJsonString(appIdsList);
				this.getPageCache().put("appidsvalue", appIdsValue);
				List<TreeNode> nodeList = this.getLeftTreeNodes(appIdsList);
				TreeNode leftRoot = (TreeNode)SerializationUtils.fromJsonString((String)this.getPageCache().get("leftroot"), TreeNode.class);
				leftRoot.addChildren(nodeList);
				TreeView leftTree = (TreeView)this.getView().getControl("treeviewap");
				leftTree.addNode(leftRoot);
				leftTree.updateNode(leftRoot);

				// drop apps whose inherited app is also in the list
				Iterator<String> iterator = appIdsList.iterator();

				while(iterator.hasNext()) {
					String appId = iterator.next();
					List<String> inheritAppIds = extAppIdMap.get(appId);
					if (inheritAppIds != null && !inheritAppIds.isEmpty()) {
						Iterator<String> inheritIterator = inheritAppIds.iterator();

						while(inheritIterator.hasNext()) {
							String inheritAppId = inheritIterator.next();
							if (appIdsList.contains(appId) && appIdsList.contains(inheritAppId)) {
								iterator.remove();
								break;
							}
						}
					}
				}

				List<TreeNode> confLeftTreeNodeList = this.createConfLeftTreeNodes(appIdsList);
				TreeNode confLeftRootNodeCache = (TreeNode)SerializationUtils.fromJsonString((String)this.getPageCache().get("confleftroot"), TreeNode.class);
				// A fresh root with the cached id and text discards the earlier children, so the
				// config tree is rebuilt from the pruned list on every add.
				TreeNode confLeftRootNode = new TreeNode(confLeftRootNodeCache.getParentid(), confLeftRootNodeCache.getId(), confLeftRootNodeCache.getText());
				confLeftRootNode.setIsOpened(true);
				confLeftRootNode.addChildren(confLeftTreeNodeList);
				// Cached with its new children, so the next add starts from this root.
				this.getPageCache().put("confleftroot", SerializationUtils.toJsonString(confLeftRootNode));
				TreeView confLeftTreeView = (TreeView)this.getView().getControl("conftree");
				confLeftTreeView.addNode(confLeftRootNode);
				confLeftTreeView.updateNode(confLeftRootNode);
				if (StringUtils.isNotBlank(appNames)) {
					String notification = String.format(ResManager.loadKDString("不允许导出非本开发商下的应用：%s", "BizAppDeployTreePlugin_22", "bos-devportal-plugin", new Object[0]), appNames);
					this.getView().showTipNotification(notification);
				}
			}
		} else if ("uploadcallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
			Map<String, Object> returnInfo = (Map)evt.getReturnData();
			JSONArray urlArr = (JSONArray)returnInfo.get("urlinfo");
			String belongAppId = (String)returnInfo.get("belongappid");
			String sourceType = (String)returnInfo.get("sourcetype");
			String dataBase = (String)returnInfo.get("database");
			// Looked up with runtime false, once per upload, and shared by every row written
			// below.
			String belongAppName = this.appMetaServiceHelper.loadAppMetadataFromCacheById(belongAppId, false).getName().getLocaleValue();
			// dbschema and preinsdata fill the SQL entry. static and jar fill the source entry.
			// Any other type is ignored.
			if (!StringUtils.equalsIgnoreCase("dbschema", sourceType) && !StringUtils.equalsIgnoreCase("preinsdata", sourceType)) {
				if (StringUtils.equalsIgnoreCase("static", sourceType) || StringUtils.equalsIgnoreCase("jar", sourceType)) {
					int sourceRowCount = this.getModel().getEntryRowCount("sourceentryentity");
					this.getModel().batchCreateNewEntryRow("sourceentryentity", urlArr.size());

					for(int i = 0; i < urlArr.size(); ++i) {
						JSONObject urlInfo = (JSONObject)urlArr.get(i);
						// New rows are appended after the existing ones. With 3 existing rows and
						// 2 URL objects, the values go to rows 3 and 4.
						int limit = i + sourceRowCount;
						// Every name/url pair of one object is written to the same row.
						urlInfo.forEach((urlName, url) -> {
							this.getModel().setValue("sourcename", urlName, limit);
							this.getModel().setValue("resourceappid", belongAppId, limit);
							this.getModel().setValue("resourcetype", sourceType, limit);
							this.getModel().setValue("sourceurl", url, limit);
							this.getModel().setValue("sourceapp", belongAppName, limit);
							this.getModel().setValue("sourcetype", sourceType, limit);
							this.getModel().setValue("sourceappid", belongAppId, limit);
						});
					}
				}
			} else {
				int sqlRowCount = this.getModel().getEntryRowCount("sqlentryentity");
				this.getModel().batchCreateNewEntryRow("sqlentryentity", urlArr.size());

				for(int i = 0; i < urlArr.size(); ++i) {
					JSONObject urlInfo = (JSONObject)urlArr.get(i);
					int limit = i + sqlRowCount;
					urlInfo.forEach((urlName, url) -> {
						this.getModel().setValue("sqlname", urlName, limit);
						this.getModel().setValue("sqlapp", belongAppId, limit);
						this.getModel().setValue("sqlfiletype", sourceType, limit);
						this.getModel().setValue("dbtype", dataBase, limit);
						this.getModel().setValue("urlpath", url, limit);
						this.getModel().setValue("sqlappname", belongAppName, limit);
						this.getModel().setValue("sqltype", sourceType, limit);
						this.getModel().setValue("sqlappid", belongAppId, limit);
						this.getModel().setValue("databasetype", dataBase, limit);
					});
				}
			}
		} else if ("appsequencecallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
			// Ids and numbers are added in the same loop, so both lists keep the map's iteration
			// order. selectappids is replaced with that order.
			Map<String, String> returnInfo = (Map<String, String>) evt.getReturnData();
			List<String> appIdList = new ArrayList<>(returnInfo.size());
			List<String> appNumList = new ArrayList<>(returnInfo.size());
			for (Map.Entry<String, String> entry : returnInfo.entrySet()) {
				String bizAppId = entry.getKey();
				String bizAppNmber = entry.getValue();
				appIdList.add(bizAppId);
				appNumList.add(bizAppNmber);
			}
			this.getPageCache().put("selectappids", SerializationUtils.toJsonString(appIdList));
			this.getPageCache().put("appsequenceinfo", SerializationUtils.toJsonString(appNumList));
		}

	}

	/**
	 * Maps each upload item to the source type that decides which entry the callback fills.
	 */
	public void itemClick(ItemClickEvent e) {
		String key = e.getItemKey();
		switch (key) {
			case "uploaddbsql":
				this.upLoadResourceMethod("dbschema");
				break;
			case "uploadpresql":
				this.upLoadResourceMethod("preinsdata");
				break;
			case "uploadsource":
				this.upLoadResourceMethod("static");
				break;
			case "uploadjar":
				this.upLoadResourceMethod("jar");
		}

	}

	/**
	 * Uploading requires apps chosen in the metadata step. That list is passed to the dialog as
	 * selectappids.
	 */
	private void upLoadResourceMethod(String sourceType) {
		String leftAppIds = (String) this.getPageCache().get("leftappids");
		if (StringUtils.isBlank(leftAppIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先在【配置元数据】环节选中要导出的应用信息", "BizAppDeployTreePlugin_27", "bos-devportal-plugin", new Object[0]));
		} else {
			List<String> leftAppList = (List<String>) SerializationUtils.fromJsonString(leftAppIds, List.class);
			String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("bos_devp_uploadinfo_inh");
			parameter.setCustomParam("uploadsourcetype", sourceType);
			parameter.setCustomParam("selectappids", leftAppList);
			parameter.setCustomParam("bizappid", bizAppId);
			parameter.setCloseCallBack(new CloseCallBack(this, "uploadcallback"));
			this.getView().showForm(parameter);
		}
	}

	/**
	 * Opens a multi-select list of apps. The form's own app and apps already on the left are
	 * excluded, and so are apps of other developers and kingdee.
	 */
	private void addAppMeta() {
		ListShowParameter listShowParameter = this.showFormHelper.createShowListForm("bos_devportal_app_layout", false);
		listShowParameter.setCaption(ResManager.loadKDString("应用选择", "BizAppDeployTreePlugin_28", "bos-devportal-plugin", new Object[0]));
		// Replaces the form id set by createShowListForm.
		listShowParameter.setFormId("bos_devp_apptreelistf7");
		listShowParameter.setCustomParam("runtime", Boolean.FALSE);
		Set<String> selectAppIds = new HashSet();
		String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
		selectAppIds.add(bizAppId);
		String selectAppIdsCache = (String)this.getPageCache().get("leftappids");
		if (StringUtils.isNotBlank(selectAppIdsCache)) {
			selectAppIds.addAll((Collection)SerializationUtils.fromJsonString(selectAppIdsCache, List.class));
		}

		QFilter filter = new QFilter("id", "not in", selectAppIds);
		List<QFilter> filterList = new ArrayList();
		String sourceISV = ISVService.getISVInfo().getId();
		QFilter isvFilter = new QFilter("isv", "=", sourceISV);
		QFilter kingdeeIsvFilter = new QFilter("isv", "!=", "kingdee");
		isvFilter.and(kingdeeIsvFilter);
		filterList.add(isvFilter);
		filterList.add(filter);
		ListFilterParameter listFilterParameter = new ListFilterParameter(filterList, null);
		listShowParameter.setListFilterParameter(listFilterParameter);
		// Overrides the single-select flag passed to createShowListForm.
		listShowParameter.setMultiSelect(true);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "addappcallback"));
		this.getView().showForm(listShowParameter);
	}

	/**
	 * click calls beforeStep and nextStep, not these lower-case variants.
	 */
	@Deprecated
	public void beforestep(String key) {
		Tab tab = (Tab)this.getView().getControl("tabpanel");
		if ("beforestep".equals(key)) {
			tab.activeTab("metatab");
		} else if ("beforesql".equals(key)) {
			tab.activeTab("uploadtab");
		} else if ("beforesource".equals(key)) {
			tab.activeTab("sourceupload");
		}

	}

	@Deprecated
	public void nextstep(String key) {
		Tab tab = (Tab)this.getView().getControl("tabpanel");
		if ("nextstep".equals(key)) {
			tab.activeTab("uploadtab");
		} else if ("nextsource".equals(key)) {
			tab.activeTab("sourceupload");
		} else if ("nextinfo".equals(key)) {
			tab.activeTab("packageinfo");
		}

	}

	/**
	 * Removes the checked nodes from the right tree and from each app's cached node, which is
	 * stored under the app id.
	 */
	private void deleteNode(String bizAppId) {
		TreeView tree = (TreeView)this.getView().getControl("treeviewap");
		TreeView selectTree = (TreeView)this.getView().getControl("treeviewselect");
		List<String> ids = selectTree.getTreeState().getCheckedNodeIds();
		List<Map<String, Object>> selectRightNodes = selectTree.getTreeState().getSelectedNodes();
		if (ids.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要移除的元数据。", "BizAppDeployTreePlugin_29", "bos-devportal-plugin", new Object[0]));
			return;
		}

		String selectTreeNodes = (String)this.getPageCache().get("selecttreenodes");
		if (StringUtils.isNotBlank(selectTreeNodes)) {
			List<Map<String, Object>> selectTreeNodeList = (List)SerializationUtils.fromJsonString(selectTreeNodes, List.class);
			// Removes the selected nodes, not the checked ones, from the selecttreenodes cache.
			selectRightNodes.forEach((map) -> {
				selectTreeNodeList.remove(map);
			});
			String selectTreeNodesValue = SerializationUtils.toJsonString(selectTreeNodeList);
			this.getPageCache().put("selecttreenodes", selectTreeNodesValue);
		}

		String selectAppIds = (String)this.getPageCache().get("selectappids");
		List<String> selectAppList = new ArrayList();
		if (StringUtils.isNotBlank(selectAppIds)) {
			selectAppList = (List)SerializationUtils.fromJsonString(selectAppIds, List.class);
		}

		if (StringUtils.isNotBlank(ids)) {
			ListIterator<String> listIterator = selectAppList.listIterator();

			while(listIterator.hasNext()) {
				String selectAppId = (String)listIterator.next();
				String selectAppNode = (String)this.getPageCache().get(selectAppId);
				if (StringUtils.isNotBlank(selectAppNode)) {
					TreeNode selectAppTreeNode = (TreeNode)SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
					Iterator<String> idIterator = ids.iterator();

					while(idIterator.hasNext()) {
						String selectTreeNodeId = idIterator.next();
						selectAppTreeNode.deleteChildNode(selectTreeNodeId);
					}

					// Written back before the removal check. If the app node itself was checked,
					// its cache entry is then deleted and the app is dropped from selectappids.
					this.getPageCache().put(selectAppId, SerializationUtils.toJsonString(selectAppTreeNode));
					if (ids.contains(selectAppId)) {
						listIterator.remove();
						this.getPageCache().remove(selectAppId);
					}
				}
			}
		}

		this.getPageCache().put("selectappids", SerializationUtils.toJsonString(selectAppList));
		// The root is never deleted, only unchecked. The same ids are unchecked in the left tree.
		ids.remove("rootnode");
		selectTree.deleteNodes(ids);
		selectTree.uncheckNode("rootnode");
		tree.uncheckNodes(ids);
	}

}
