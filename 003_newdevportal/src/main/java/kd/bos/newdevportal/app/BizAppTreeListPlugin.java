/*
 * Runs a tree-plus-list page for business clouds and their apps. The tree has a synthetic root
 * "-1" with one child node per cloud, and clicking a node rebuilds the app list filter from that
 * node id. Toolbar and list items open modal forms to create, extend, preview, import, export,
 * view, script or menu-manage, and enable or disable apps. Close callbacks then refresh the list
 * or rebuild the tree. The code shares state through the tree's focused node, the list's selected
 * rows and the page cache keys "bizcloudid" and "bizappid". The custom params "pagetype" and
 * "refappid" narrow the tree to one cloud.
 */
package kd.bos.newdevportal.app;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.devportal.bizobjext.DevpPermissionUtils;
import kd.bos.newdevportal.app.my.MyAppUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

/**
 * Tree node ids are cloud ids, except the root, whose id is the literal "-1"; several methods test
 * for that literal to mean "no particular cloud".
 */
public class BizAppTreeListPlugin extends StandardTreeListPlugin {

	private static final String KEY_TREEVIEW = "treeview";
	private static final String BTN_NEW = "btnnew";
	private static final String BTN_EDIT = "btnedit";
	private static final String BTN_DELETE = "btndel";
	/**
	 * Control key of the app bill list; every row action reads its selected rows through this key.
	 */
	protected static final String KEY_BILLISTAP = "billlistap";
	private static final String BIZAPPID = "bizappid";
	private static final String KEY_BIZCLOUDID = "bizcloudid";
	private static final String BIZAPPNAME = "bizappname";
	private static final String APPID = "appid";
	/**
	 * Action id shared by the enable/disable dialogs opened from forbidApp and publishApp;
	 * closedCallBack matches it to clear the cached app id and reload the list.
	 */
	private static final String REFRESHAPPLISTCALLBACK = "refreshapplistcallback";
	private static final String BOS_DEVPORTAL_BIZAPPLIST = "bos_devportal_bizapplist";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	private static final String FORMID_APPDETAIL = "bos_devn_appdetail";

	@Override
	public void initialize() {
		// The standard tree-list setup runs first, so the settings below override whatever it
		// applied.
		super.initialize();
		((ListView) this.getView()).setNeedRefreshTree(false);
		// The delete button on the tree toolbar is hidden for the life of the page.
		this.getView().setVisible(false, new String[] { BTN_DELETE });
		// Without these listeners, clicks on the new and edit buttons would not reach
		// treeToolbarClick.
		this.addClickListeners(new String[] { BTN_NEW, BTN_EDIT });
	}

	/**
	 * Both buttons open the same cloud layout form modally. New adds a refreshCloudTree close
	 * callback so the tree shows the added cloud. Edit opens the focused cloud's record in edit
	 * status and sets no close callback.
	 */
	public void treeToolbarClick(EventObject e) {
		Control ctl = (Control) e.getSource();

		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("bos_devp_bizcloud_layout");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		if (BTN_NEW.equals(ctl.getKey())) {
			showParameter
					.setCaption(ResManager.loadKDString("新建业务云", "BizAppTreeListPlugin_0", "bos-devportal-new-plugin"));
			showParameter.setCloseCallBack(new CloseCallBack(this, "refreshCloudTree"));
		} else if (BTN_EDIT.equals(ctl.getKey())) {
			TreeView treeView = getControl(KEY_TREEVIEW);
			// Edit needs a focused tree node, because its id becomes the primary key of the record
			// that is opened.
			if (treeView.getTreeState().getFocusNode() == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择一个业务云。",
						"BizAppTreeListPlugin_1", "bos-devportal-new-plugin"));
				return;
			}

			// The focus node comes back as a map, and the cloud id sits under its "id" key.
			Map<String, Object> cloudinfo = (Map<String, Object>) treeView.getTreeState().getFocusNode();
			String cloudId = (String) cloudinfo.get("id");
			showParameter.setCaption(
					ResManager.loadKDString("修改业务云", "BizAppTreeListPlugin_2", "bos-devportal-new-plugin"));
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setPkId(cloudId);
		}

		this.getView().showForm(showParameter);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Clicks on the "-1" root leave the edit button's enabled state as it was. Any cloud node
		// re-evaluates that state on each click, from whether the current developer owns the
		// cloud.
		if (!"-1".equals(evt.getNodeId())) {
			String cloudId = (String) evt.getNodeId();
			if (!AppUtils.checkCloudResourceBelongsToCurDeveloper(cloudId)) {
				this.getView().setEnable(Boolean.valueOf(false), new String[] { BTN_EDIT });
			} else {
				this.getView().setEnable(Boolean.valueOf(true), new String[] { BTN_EDIT });
			}
		}
	}

	/**
	 * Builds a fresh root labelled from the resource key BizAppTreeListPlugin_3, with id "-1",
	 * opened, holding the cloud nodes. The current node is set to the root, so the list starts
	 * with the "-1" filter, which shows every app with a number.
	 */
	public void initializeTree(EventObject e) {
		TreeNode root = new TreeNode();
		root.setText(ResManager.loadKDString("全部", "BizAppTreeListPlugin_3", "bos-devportal-new-plugin"));
		root.setParentid("");
		root.setId("-1");
		root.setIsOpened(true);

		List<TreeNode> cloudNodes = getAllCloudNodes();
		root.addChildren(cloudNodes);

		this.getTreeModel().setRoot(root);
		this.getTreeModel().setCurrentNodeId(root.getId());
	}

	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent nodeEvent) {

		// The standard filter is built first; the node-specific filter from getModelFilter is then
		// added on top and the event is marked cancelled.
		super.buildTreeListFilter(nodeEvent);
		// The node id is turned into a string here, because getModelFilter compares and queries it
		// as a string.
		String nodeId = nodeEvent.getNodeId().toString();
		QFilter modelFilter = getModelFilter(nodeId);
		nodeEvent.addQFilter(modelFilter);
		nodeEvent.setCancel(true);
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The default hyperlink handling is cancelled in every case, so only the app detail form
		// is ever shown, and events of other types do nothing.
		args.setCancel(true);
		if (args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent) {
			ListSelectedRow row = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();
			Object pkValue = row.getPrimaryKeyValue();

			// A row with no primary key value opens nothing.
			if (pkValue == null) {
				return;
			}
			MyAppUtils.showAppDetail(this.getView(), pkValue.toString());

		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only Donothing operations are routed here. "extend" reuses extendApp, which does its own
		// selection check; "inherit" and any other key carry on unchanged.
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Donothing) {
			Donothing op = (Donothing) args.getSource();
			String key = op.getOperateKey();
			args.getListSelectedData();
			switch (key) {
			case "extend":
				extendApp();
				break;
			case "inherit":
				break;
			}

		}
	}

	/**
	 * "importapp" and "baritenew" are handled before the row check because they need a focused
	 * cloud in the tree, not a selected list row. Every other item needs a selected row first.
	 */
	public void itemClick(ItemClickEvent evt) {
		String operationKey = evt.getItemKey();
		if ("importapp".equals(operationKey)) {
			importApp();
			return;
		}
		if ("baritenew".equals(operationKey)) {
			createApp();
			return;
		}

		// Every item below needs the primary key of the first selected row. With no selection a
		// tip is shown, and no action method runs.
		String bizappId = getSelectRow();
		if (StringUtils.isBlank(bizappId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。",
					"BizAppTreeListPlugin_4", "bos-devportal-new-plugin"));
			return;
		}
		// Keys not listed here pass the selection check and then do nothing. Some branches use
		// bizappId directly, and the others read the selection again themselves.
		switch (operationKey) {
		case "bariteextends":
			extendApp();
			break;
		case "preview":
			previewApp();
			break;
		case "bariteforbidden":
			forbidApp();
			break;
		case "baritedelete":
			delete();
			break;
		case "view":
			view();
			break;
		case "exportapp":
			exportApp(bizappId);
			break;
		case "scriptmgmt":
			scriptManage();
			break;
		case "baritemmenu":
			// The full app record is loaded from cache here, because the menu manager needs both
			// its id and its name.
			goto_menuManager(getSelectObject());
			break;
		case "enable":
			// The second argument is the deploy status the app must currently have. "enable"
			// proceeds only when deploystatus is "1", and "disenable" only when it is "2".
			publishApp(bizappId, "1");
			break;
		case "disenable":
			publishApp(bizappId, "2");
			break;
		case "gitmgmt":
			gitManager();
			break;
		}
	}

	/**
	 * Collects the primary keys of all selected rows but returns only the first, cast to String.
	 * Returns null when the selection is null or empty.
	 */
	private String getSelectRow() {
		BillList billList = (BillList) this.getView().getControl(KEY_BILLISTAP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		List<Object> ids = new ArrayList(1);
		if (rows != null && !rows.isEmpty()) {
			for (ListSelectedRow row : rows) {
				ids.add(row.getPrimaryKeyValue());
			}
		}

		if (ids.isEmpty()) {
			return null;
		}
		return (String) ids.get(0);
	}

	/**
	 * Same collection as getSelectRow, but it shows a tip itself on an empty selection. Otherwise
	 * it loads the first key's bos_devportal_bizapp record from cache.
	 */
	private DynamicObject getSelectObject() {
		BillList billList = (BillList) this.getView().getControl(KEY_BILLISTAP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		List<Object> ids = new ArrayList(1);
		if (rows != null && !rows.isEmpty()) {
			for (ListSelectedRow row : rows) {
				ids.add(row.getPrimaryKeyValue());
			}
		}
		if (ids.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。",
					"BizAppTreeListPlugin_5", "bos-devportal-new-plugin"));
			return null;
		}
		return BusinessDataServiceHelper.loadSingleFromCache(ids.get(0), BOS_DEVPORTAL_BIZAPP);
	}

	/**
	 * Maps a tree node id to a filter on the app "number" field. Example: "-1" gives "number is
	 * not null" (all apps). An id found in bos_devportal_bizcloud gives "number in" that cloud's
	 * app numbers. Any other id is compared to number directly.
	 */
	protected QFilter getModelFilter(String nodeId) {
		QFilter qFilter = null;
		ORM orm = ORM.create();
		// The existence query runs before the "-1" check, so each call makes one ORM lookup even
		// for the root.
		boolean isCloud = orm.exists("bos_devportal_bizcloud", nodeId);
		if (nodeId.equals("-1")) {
			qFilter = new QFilter("number", "is not null", "");
		} else if (isCloud) {
			JSONArray units = getAppIdsByCloudId(nodeId);
			qFilter = new QFilter("number", "in", units);
		} else {
			qFilter = new QFilter("number", "=", nodeId);
		}
		return qFilter;
	}

	/**
	 * Each design-time entry is a JSON string. It is parsed into a map and its "number" value
	 * collected. A null list from the service yields an empty array.
	 */
	private JSONArray getAppIdsByCloudId(String bizCloudId) {
		JSONArray appIds = new JSONArray();
		List<String> lstAppInfo = BizAppServiceHelp.getAppsDesigntimeInfo(bizCloudId);
		if (lstAppInfo != null) {
			for (String info : lstAppInfo) {
				Map<String, Object> app = (Map<String, Object>) SerializationUtils.fromJsonString(info, Map.class);
				String bizAppId = (String) app.get("number");
				appIds.add(bizAppId);
			}
		}
		return appIds;
	}

	/**
	 * In "extend" page mode, returns a single node under "-1" for the cloud that owns refappid.
	 * Otherwise returns one node per cloud from getAllBizClouds, skipping model clouds and, when
	 * hideNoCode is set, one fixed cloud id.
	 */
	protected List<TreeNode> getAllCloudNodes() {
		List<TreeNode> cloudNode = new ArrayList<TreeNode>();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String pageType = (String) formShowParameter.getCustomParam("pagetype");
		if (pageType != null && "extend".equals(pageType)) {
			String refAppId = (String) formShowParameter.getCustomParam("refappid");
			DynamicObject cloudObject = BizCloudServiceHelp.getBizCloudByAppID(refAppId);
			// The constructor arguments here are parent id, node id and text. The extend-mode node
			// takes its text from the localized name value.
			TreeNode node = new TreeNode("-1", cloudObject.getString("id"), cloudObject.getLocaleString("name")
					.getLocaleValue());
			cloudNode.add(node);
		} else {
			DynamicObjectCollection dynamicObjects = BizCloudServiceHelp.getAllBizClouds();
			boolean hideNoCode = false;
			// Only whether the hideNoCode param is present matters; any non-null value, even
			// false, turns the extra skip on.
			if (formShowParameter.getCustomParam("hideNoCode") != null) {
				hideNoCode = true;
			}
			for (DynamicObject dynamicObject : dynamicObjects) {
				// 过滤模型云
				if ((Boolean) dynamicObject.get("ismodel")
						|| (hideNoCode && "2HGKCE94QELW".equalsIgnoreCase(dynamicObject.getString("id")))) {
					continue;
				}
				TreeNode node = new TreeNode();
				node.setId(dynamicObject.getString("id"));
				node.setText(dynamicObject.getString("name"));
				node.setParentid("-1");
				cloudNode.add(node);
			}
		}
		return cloudNode;
	}

	/**
	 * Same two modes as getAllCloudNodes, one level down. In "extend" mode it gives a single node
	 * for the referenced app under cloudId, named from its cached metadata. Otherwise it gives one
	 * node per app of the cloud, parented to cloudId.
	 */
	protected List<TreeNode> getAppNodesByCloudId(String cloudId) {
		List<TreeNode> appNodes = new ArrayList<TreeNode>();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String pageType = (String) formShowParameter.getCustomParam("pagetype");
		if (pageType != null && "extend".equals(pageType)) {
			String refAppId = (String) formShowParameter.getCustomParam("refappid");
			AppMetadata refAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(refAppId, false);
			String refAppName = refAppMeta.getName().getLocaleValue();
			TreeNode node = new TreeNode(cloudId, refAppId, refAppName);
			appNodes.add(node);
		} else {
			DynamicObjectCollection dynamicObjects = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
			for (DynamicObject dynamicObject : dynamicObjects) {
				TreeNode node = new TreeNode();
				String nodeId = dynamicObject.getString("id");
				node.setId(nodeId);
				node.setText(dynamicObject.getString("name"));
				node.setParentid(cloudId);
				appNodes.add(node);
			}
		}
		return appNodes;
	}

	/**
	 * Replaces a control's "text" metadata with a LocaleString built from the given text, through
	 * updateControlMetadata.
	 */
	private void setButtonText(String key, String text) {
		Map<String, Object> map = new HashMap(2);
		map.put("text", new LocaleString(text));
		this.getView().updateControlMetadata(key, map);
	}

	/**
	 * Needs a focused cloud node other than the "-1" root. The page's own bizappid and bizunitid
	 * params are passed on to the new app form, along with the cloud id and the cloud's number.
	 */
	private void createApp() {
		TreeView treeView = getControl(KEY_TREEVIEW);
		TreeView.TreeState treeState = treeView.getTreeState();
		Map<String, Object> focusNode = (Map<String, Object>) treeState.getFocusNode();
		if (focusNode == null || focusNode.get("id") == null || focusNode.get("id").equals("-1")) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择云。", "BizAppTreeListPlugin_6", "bos-devportal-new-plugin"));
			return;
		}
		String cloudId = (String) focusNode.get("id");
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setFormId("bos_devpn_app_layout");
		String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
		String bizUnitId = (String) this.getView().getFormShowParameter().getCustomParam("bizunitid");
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam("bizunitid", bizUnitId);
		parameter.setCustomParam(KEY_BIZCLOUDID, cloudId);

		// The cloud record is loaded only to supply its number to the create form.
		DynamicObject cloudDynamicObj = BizCloudServiceHelp.getBizCloudByID(cloudId);
		parameter.setCustomParam("bizcloudnumber", cloudDynamicObj.getString("number"));

		parameter.setCaption(ResManager.loadKDString("创建应用", "BizAppTreeListPlugin_7", "bos-devportal-new-plugin"));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The entranceAppWindowClose callback makes closedCallBack reload the list once the create
		// form closes.
		CloseCallBack callBack = new CloseCallBack(this, "entranceAppWindowClose");
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);

		// This refresh runs in the same request that opens the form, before the user has entered
		// anything. The close callback refreshes the list again afterwards.
		BillList billList = (BillList) getView().getControl(KEY_BILLISTAP);
		billList.refresh();

	}

	/**
	 * Extends the first selected app. The cloud id and number come from its runtime info JSON
	 * ("cloudId", "cloudNum"), and the parallel-extension count must be "0" before the form opens.
	 */
	private void extendApp() {
		BillList billList = (BillList) getView().getControl(KEY_BILLISTAP);
		ListSelectedRowCollection selectedRowCol = billList.getSelectedRows();
		if (selectedRowCol == null || selectedRowCol.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。",
					"BizAppTreeListPlugin_8", "bos-devportal-new-plugin"));
			return;
		}
		ListSelectedRow selectedRow = selectedRowCol.get(0);
		String appNumber = selectedRow.getNumber();
		String currentApp = BizAppServiceHelp.getAppRuntimeInfo(appNumber);
		// The runtime info is looked up by the row's number, not its primary key, and parsed with
		// fastjson into a plain map.
		Map<String, Object> currectAppMap = (Map<String, Object>) JSONObject.parseObject(currentApp, Map.class);
		String bizCloudId = (String) currectAppMap.get("cloudId");
		String bizCloudNumber = (String) currectAppMap.get("cloudNum");

		String bizAppId = (String) selectedRow.getPrimaryKeyValue();

		String countNumber = DevportalUtil.getParallelExtCountByIsv(bizAppId, BOS_DEVPORTAL_BIZAPP, "parentid");
		// The count is compared as a string. Example: "1" shows the extend-once tip and opens
		// nothing, and only "0" goes on.
		if (!"0".equals(countNumber)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该应用只允许扩展1次。", "BizAppTreeListPlugin_9", "bos-devportal-new-plugin"));
			return;
		}

		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setFormId("bos_devpn_app_layout");
		parameter.setCustomParam("bizcloudid", bizCloudId);
		parameter.setCustomParam("bizcloudnumber", bizCloudNumber);
		parameter.setCustomParam("apptype", "EXTEND_APP");
		parameter.setCustomParam("bizappid", bizAppId);
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setCaption(ResManager.loadKDString("扩展应用", "BizAppTreeListPlugin_10", "bos-devportal-new-plugin"));
		parameter.getOpenStyle().setShowType(ShowType.Modal);

		// appExtendsWindowClose makes closedCallBack clear the cached bizappid and reload the
		// list.
		parameter.setCloseCallBack(new CloseCallBack(this, "appExtendsWindowClose"));
		this.getPageCache().put("bizcloudid", bizCloudId);
		this.getView().showForm(parameter);
	}

	/**
	 * Two checks run in order: the export permission on this page's app, then ownership of the
	 * selected app. Either failure stops before the wizard opens.
	 */
	private void exportApp(String bizAppId) {
		boolean isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(this.getView().getFormShowParameter()
				.getAppId(), "4730fc9f000004ae");
		if (!isHasPermisson) {
			this.getView()
					.showMessage(
							ResManager.loadKDString("没有导出权限，请先添加导出权限后再试。", "BizAppTreeListPlugin_11",
									"bos-devportal-new-plugin"));
			return;
		}

		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
			this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
			return;
		}

		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devp_madeapppack_inh");
		parameter.setCaption(ResManager.loadKDString("应用导出向导", "BizAppTreeListPlugin_12",
				"bos-devportal-new-plugin"));
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam("checkTempAttUrlPerm", true);
		// 设置是否有下载临时文件权限的标识参数：attDownloadRight_entityNum、attDownloadRight_appId
		parameter.setCustomParam("attDownloadRight_entityNum", "bos_devpn_portal_grid");
		parameter.setCustomParam("attDownloadRight_appId", "devnew");
		// madeappdeploycallback is matched in closedCallBack but triggers no refresh.
		CloseCallBack callBack = new CloseCallBack(this, "madeappdeploycallback");
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);

		// The log entry is written as soon as the wizard is requested, not when the export
		// finishes.
		AppUtils.addLog(BOS_DEVPORTAL_BIZAPP,
				ResManager.loadKDString("导出", "BizAppTreeListPlugin_13", "bos-devportal-new-plugin"),
				ResManager.loadKDString("导出业务应用", "BizAppTreeListPlugin_14", "bos-devportal-new-plugin"));
	}

	/**
	 * Unlike most items, this needs a focused cloud rather than a selected row. The focus check
	 * runs before the import permission check, and the cloud id is both cached and passed to the
	 * install form.
	 */
	private void importApp() {
		TreeView treeView = getControl(KEY_TREEVIEW);
		TreeView.TreeState treeState = treeView.getTreeState();
		Map<String, Object> focusNode = (Map<String, Object>) treeState.getFocusNode();
		if (focusNode == null || focusNode.get("id") == null || focusNode.get("id").equals("-1")) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择云。",
					"BizAppTreeListPlugin_15", "bos-devportal-new-plugin"));
			return;
		}

		boolean isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(this.getView().getFormShowParameter()
				.getAppId(), "4730fc9f000003ae");
		if (!isHasPermisson) {
			this.getView()
					.showMessage(
							ResManager.loadKDString("没有导入权限，请先添加导入权限后再试。", "BizAppTreeListPlugin_16",
									"bos-devportal-new-plugin"));
			return;
		}

		String bizCloudId = (String) focusNode.get("id");
		this.getPageCache().put("bizcloudid", bizCloudId);

		FormShowParameter parameter = new FormShowParameter();
		parameter.setCustomParam("bizcloudid", bizCloudId);
		parameter.setFormId("bos_devp_installapp");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// installappCallBack makes closedCallBack reload the app list.
		CloseCallBack callBack = new CloseCallBack(this, "installappCallBack");
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);

		// As with export, the log entry is written when the install form opens.
		AppUtils.addLog(BOS_DEVPORTAL_BIZAPP,
				ResManager.loadKDString("导入", "BizAppTreeListPlugin_17", "bos-devportal-new-plugin"),
				ResManager.loadKDString("导入业务应用", "BizAppTreeListPlugin_18", "bos-devportal-new-plugin"));
	}

	/**
	 * Opens the first selected app read-only: VIEW status, with its primary key set. The cloud id
	 * and number come from the app's runtime info, looked up by number.
	 */
	private void previewApp() {
		BillList billList = (BillList) getView().getControl(KEY_BILLISTAP);
		ListSelectedRowCollection selectedRowCol = billList.getSelectedRows();
		if (selectedRowCol == null || selectedRowCol.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。",
					"BizAppTreeListPlugin_19", "bos-devportal-new-plugin"));
			return;
		}

		ListSelectedRow selectedRow = selectedRowCol.get(0);
		String appNumber = selectedRow.getNumber();
		String currentApp = BizAppServiceHelp.getAppRuntimeInfo(appNumber);
		Map<String, Object> currectAppMap = (Map<String, Object>) JSONObject.parseObject(currentApp, Map.class);
		String bizCloudId = (String) currectAppMap.get("cloudId");
		String bizCloudNumber = (String) currectAppMap.get("cloudNum");

		String bizAppId = (String) selectedRow.getPrimaryKeyValue();
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setFormId("bos_devpn_app_layout");
		parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam("bizcloudnumber", bizCloudNumber);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.VIEW);
		parameter.setCaption(ResManager.loadKDString("预览应用", "BizAppTreeListPlugin_20", "bos-devportal-new-plugin"));
		parameter.setPkId(bizAppId);
		// closedCallBack has no branch for appWindowClose, so closing the preview does not change
		// the list.
		CloseCallBack callBack = new CloseCallBack(this, "appWindowClose");
		parameter.setCloseCallBack(callBack);
		this.getPageCache().put("bizcloudid", bizCloudId);
		this.getView().showForm(parameter);
	}

	/**
	 * Opens the enable/disable confirmation for the first selected app, but only if "visible" is
	 * "1" or "true". Example: deploystatus "1" gives the enable caption and message, and any other
	 * value gives the disable ones.
	 */
	private void forbidApp() {
		BillList billList = (BillList) getView().getControl(KEY_BILLISTAP);
		ListSelectedRowCollection selectedRowCol = billList.getSelectedRows();
		if (selectedRowCol == null || selectedRowCol.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。",
					"BizAppTreeListPlugin_21", "bos-devportal-new-plugin"));
			return;
		}

		ListSelectedRow selectedRow = selectedRowCol.get(0);
		selectedRow.getNumber();

		String bizAppId = (String) selectedRow.getPrimaryKeyValue();
		// The cached app id stays until a REFRESHAPPLISTCALLBACK close clears it in
		// afterChangeStatusRefreshApplist.
		this.getPageCache().put(BIZAPPID, bizAppId);
		DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
		String deployStatus = appObj.getString("deploystatus");
		boolean visible = "1".equals(appObj.getString("visible")) || "true".equals(appObj.getString("visible"));
		if (!visible) {
			this.getView().showMessage(
					ResManager.loadKDString("应用为可见状态时，才能启用。", "BizAppTreeListPlugin_22",
							"bos-devportal-new-plugin"));
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCustomParam("deploystatus", deployStatus);
		parameter.setCustomParam(APPID, bizAppId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devportal_uploadapp");
		// The app's localized name fills the %s placeholder in the confirmation message.
		String appName = appObj.getLocaleString("name").getLocaleValue();
		if ("1".equals(deployStatus)) {
			parameter.setCaption(ResManager.loadKDString("启用应用", "BizAppTreeListPlugin_23", "bos-devportal-new-plugin"));
			parameter.setCustomParam("message", String.format(
					ResManager.loadKDString("确定启用%s吗？", "BizAppTreeListPlugin_24", "bos-devportal-new-plugin"), appName));
			parameter.setCloseCallBack(new CloseCallBack(this, REFRESHAPPLISTCALLBACK));
			this.getView().showForm(parameter);
		} else {
			parameter.setCaption(ResManager.loadKDString("禁用应用", "BizAppTreeListPlugin_25", "bos-devportal-new-plugin"));
			parameter.setCustomParam("message", String.format(
					ResManager.loadKDString("确定禁用%s吗？", "BizAppTreeListPlugin_26", "bos-devportal-new-plugin"), appName));
			parameter.setCloseCallBack(new CloseCallBack(this, REFRESHAPPLISTCALLBACK));
			this.getView().showForm(parameter);
		}

	}

	// 删除
	private void delete() {
		BillList billList = (BillList) getView().getControl(KEY_BILLISTAP);
		ListSelectedRowCollection selectedRowCol = billList.getSelectedRows();
		if (selectedRowCol == null || selectedRowCol.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择要刪除应用。",
					"BizAppTreeListPlugin_27", "bos-devportal-new-plugin"));
			return;
		}

	}

	// git 管理
	private void gitManager() {

	}

	// 查看功能
	private void view() {
		BillList billList = (BillList) getView().getControl(KEY_BILLISTAP);
		ListSelectedRowCollection selectedRowCol = billList.getSelectedRows();
		if (selectedRowCol == null || selectedRowCol.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。",
					"BizAppTreeListPlugin_28", "bos-devportal-new-plugin"));
			return;
		}
		ListSelectedRow selectedRow = selectedRowCol.get(0);
		selectedRow.getNumber();

		String bizAppId = (String) selectedRow.getPrimaryKeyValue();
		AppMetadata appmeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String parentid = appmeta.getParentId();
		// Finds apps whose parentid is the selected app, which means extensions built on top of
		// it.
		QFilter[] filters = new QFilter[] { new QFilter("parentid", "=", bizAppId) };
		boolean flag = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
		if (StringUtils.isBlank(parentid) && !flag) {
			this.getView().showMessage(
					ResManager.loadKDString("当前应用暂无扩展应用。", "BizAppTreeListPlugin_29", "bos-devportal-new-plugin"));
		} else {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_devp_bizappview");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam(BIZAPPID, bizAppId);
			CloseCallBack callBack = new CloseCallBack(this, "viewcallback");
			parameter.setCloseCallBack(callBack);
			this.getView().showForm(parameter);
		}
	}

	// 脚本管理
	private void scriptManage() {
		BillList billList = (BillList) getView().getControl(KEY_BILLISTAP);
		ListSelectedRowCollection selectedRowCol = billList.getSelectedRows();
		if (selectedRowCol == null || selectedRowCol.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。",
					"BizAppTreeListPlugin_30", "bos-devportal-new-plugin"));
			return;
		}
		ListSelectedRow selectedRow = selectedRowCol.get(0);

		String bizAppId = (String) selectedRow.getPrimaryKeyValue();
		AppMetadata appmeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String bizCloudId = appmeta.getBizCloudID();
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.NewWindow);
		parameter.setFormId("bos_devp_kde");
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
		this.getView().showForm(parameter);
	}

	// 业务菜单管理
	private void goto_menuManager(DynamicObject bizapp) {
		if (bizapp == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("应用ID不能为空。", "BizAppTreeListPlugin_31", "bos-devportal-new-plugin"));
			return;
		}
		String bizAppId = bizapp.getString("id");
		String bizAppName = bizapp.getString("name");
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
			parameter.setStatus(OperationStatus.VIEW);
		}
		parameter.setFormId("bos_devp_appmenu");
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam(BIZAPPNAME, bizAppName);
		this.getView().showForm(parameter);
	}

	/**
	 * Proceeds only when the app's deploystatus equals status. Example: "enable" passes "1", so an
	 * app whose deploystatus is "2" just gets a tip and returns. It then requires visibility and
	 * picks the caption and message from deploystatus, as forbidApp does.
	 */
	private void publishApp(String bizAppId, String status) {
		// The id is cached before any check, so it stays cached even when the method returns
		// early.
		this.getPageCache().put(BIZAPPID, bizAppId);
		DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
		String deployStatus = appObj.getString("deploystatus");
		if (!status.equals(deployStatus)) {
			if ("1".equals(status)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前应用已启用。", "BizAppTreeListPlugin_32", "bos-devportal-new-plugin"));
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前应用已禁用。", "BizAppTreeListPlugin_33", "bos-devportal-new-plugin"));
			}
			return;
		}
		boolean visible = "1".equals(appObj.getString("visible")) || "true".equals(appObj.getString("visible"));
		if (!visible) {
			// The message is chosen from deploystatus: "1" gives the cannot-enable text, and
			// anything else the cannot-disable text.
			String msg = "1".equals(deployStatus) ? ResManager.loadKDString("应用不可见，无法启用。",
					"BizAppTreeListPlugin_34", "bos-devportal-new-plugin") : ResManager.loadKDString("应用不可见，无法禁用。",
					"BizAppTreeListPlugin_35", "bos-devportal-new-plugin");

			this.getView().showMessage(msg);
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCustomParam("deploystatus", deployStatus);
		parameter.setCustomParam(APPID, bizAppId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devportal_uploadapp");
		String appName = appObj.getLocaleString("name").getLocaleValue();
		if ("1".equals(deployStatus)) {
			parameter.setCaption(ResManager.loadKDString("启用应用", "BizAppTreeListPlugin_36", "bos-devportal-new-plugin"));
			parameter.setCustomParam("message", String.format(
					ResManager.loadKDString("确定启用%s吗？", "BizAppTreeListPlugin_37", "bos-devportal-new-plugin"), appName));
			parameter.setCloseCallBack(new CloseCallBack(this, "refreshapplistcallback"));
			this.getView().showForm(parameter);
		} else {
			parameter.setCaption(ResManager.loadKDString("禁用应用", "BizAppTreeListPlugin_38", "bos-devportal-new-plugin"));
			parameter.setCustomParam("message", String.format(
					ResManager.loadKDString("确定禁用%s吗？", "BizAppTreeListPlugin_39", "bos-devportal-new-plugin"), appName));
			parameter.setCloseCallBack(new CloseCallBack(this, "refreshapplistcallback"));
			this.getView().showForm(parameter);
		}
	}

	/**
	 * Reloads only the app list; the tree is left as it is.
	 */
	private void refreshCloudList() {
		BillList billList = (BillList) getView().getControl(KEY_BILLISTAP);
		billList.refresh();
	}

	/**
	 * Only the cloud window, app creation, install, status-change and extension callbacks refresh
	 * the list. The other recognised action ids are accepted and do nothing.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if ("cloudWindowClose".equals(e.getActionId()) || "entranceAppWindowClose".equals(e.getActionId())) {
			refreshCloudList();
		} else if ("refreshCloudTree".equals(e.getActionId())) {
			// The order matters. The model root is rebuilt first, updateNode then pushes the new
			// root to the tree control, and focusing the root brings back the "-1" filter before
			// the list reloads.
			initializeTree(new EventObject(this));
			TreeView treeView = getControl(KEY_TREEVIEW);
			treeView.updateNode(this.getTreeModel().getRoot());
			this.getTreeListView().focusRootNode();
			refreshCloudList();
		} else if ("viewcallback".equals(e.getActionId())) {
		} else if ("deleteAllAPPCallBack".equals(e.getActionId())) {
			if (e.getReturnData() != null) {
			}
		} else if ("installappCallBack".equals(e.getActionId())) {
			refreshCloudList();
		} else if ("appinstallcallback".equals(e.getActionId())) {
			// A finished install is handled like a status change: the cached app id is cleared and
			// the list reloaded.
			afterChangeStatusRefreshApplist();
		} else if ("svnlogincallback".equals(e.getActionId())) {
		} else if ("svncheckincallback".equals(e.getActionId())) {
			if (e.getReturnData() != null) {

			}
		} else if ("svnlogincloudcallback".equals(e.getActionId())) {
		} else if ("synchronizedcallback".equals(e.getActionId())) {
		} else if ("madeappdeploycallback".equals(e.getActionId())) {
		} else if ("svnmanagecallback".equals(e.getActionId())) {
		} else if ("codemanagecallback".equals(e.getActionId())) {
			if (e.getReturnData() != null) {
			}
		} else if ("callback_app_git_login".equals(e.getActionId())) {
			if (e.getReturnData() != null) {
			}
		} else if ("callback_app_git_check_in".equals(e.getActionId())) {
			if (e.getReturnData() != null) {
			}
		} // git 登录
		else if ("gitlogincallback".equals(e.getActionId())) {
			if (e.getReturnData() != null) {
			}
		} // git 提交
		else if ("gitcommitcallback".equals(e.getActionId())) {
			if (e.getReturnData() != null) {
			}
		} else if (REFRESHAPPLISTCALLBACK.equals(e.getActionId())) {
			afterChangeStatusRefreshApplist();
		} else if ("appExtendsWindowClose".equals(e.getActionId())) {
			afterChangeStatusRefreshApplist();
		}
	}

	private void afterChangeStatusRefreshApplist() {
		// Removes the app id cached by forbidApp or publishApp. The literal matches BIZAPPID.
		this.getPageCache().remove("bizappid");
		refreshCloudList();
	}

}
