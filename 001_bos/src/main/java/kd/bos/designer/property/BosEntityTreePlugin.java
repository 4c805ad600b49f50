/*
 * Designer lookup list that shows entity metadata under a tree of business clouds and their apps,
 * and returns the user's pick to the calling form. Custom parameters on the show parameter steer
 * each step. selectaction decides how a selection is returned, and ismodel and businesscontrol
 * shape the list filter. pagetype "extend" with refappid limits tree and list to the referenced
 * app, while treeRootNodeId and currentNodeId re-root or focus the tree. App nodes come from a
 * per-instance cache of apps grouped by cloud, with localized names read from the meta database;
 * list rows are filtered by modeltype plus the bizappid set computed for the clicked node.
 */
package kd.bos.designer.property;

import com.alibaba.fastjson.JSONArray;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.CollectionUtils;

public class BosEntityTreePlugin
		extends AbstractEntityTreePlugin {
	private static final String SELECTACTION = "selectaction";
	private static final String FIELD_EDIT = "FieldEdit";
	private static final String DO_OPEN_PARENT = "doOpenParent";
	private static final String BIZAPPID = "bizappid";
	private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
	private static final String MODELTYPE = "modeltype";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	/**
	 * Only the btnok item acts. With selectaction FieldEdit the inherited returnData() runs; with
	 * doOpenParent the current selector is returned and the form closes. With no selectaction, the
	 * selected rows of billlistap are returned. Any other selectaction value does nothing.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String type = (String) getView().getFormShowParameter().getCustomParam("selectaction");
		if (type != null) {
			if (("btnok".equalsIgnoreCase(evt.getItemKey())) && (type.equals("FieldEdit"))) {
				returnData();
			} else if (("btnok".equalsIgnoreCase(evt.getItemKey())) && (type.equals("doOpenParent"))) {
				getView().returnDataToParent(getCurrentSelector());
				getView().close();
			}
		} else if ("btnok".equalsIgnoreCase(evt.getItemKey())) {
			BillList billList = getView().getControl("billlistap");
			getView().returnDataToParent(billList.getSelectedRows());
			getView().close();
		}
	}

	/**
	 * Same three-way dispatch as itemClick, but for any hyperlink in the list; the event is then
	 * cancelled so the list's own hyperlink handling does not run.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs evt) {
		String type = (String) getView().getFormShowParameter().getCustomParam("selectaction");
		if (type != null) {
			if (type.equals("FieldEdit")) {
				returnData();
			} else if (type.equals("doOpenParent")) {
				getView().returnDataToParent(getCurrentSelector());
				getView().close();
			}
		} else {
			BillList billList = getView().getControl("billlistap");
			getView().returnDataToParent(billList.getSelectedRows());
			getView().close();
		}
		evt.setCancel(true);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// The combined filter is modeltype in the allowed set, ANDed with every filter from
		// addModelFilter; a missing ismodel counts as false.
		QFilter typeFilter = filter();

		Boolean ismodel = (Boolean) getView().getFormShowParameter().getCustomParam("ismodel");
		Map<String, Boolean> businessControlConfig = (Map) getView().getFormShowParameter()
				.getCustomParam("businesscontrol");
		List<QFilter> list = null;
		if (ismodel != null) {
			list = addModelFilter(ismodel.booleanValue(), businessControlConfig);
		} else {
			list = addModelFilter(false, (Map) businessControlConfig);
		}
		for (QFilter qFilter : list) {
			typeFilter.and(qFilter);
		}
		List<QFilter> templist = new ArrayList<QFilter>();
		templist.add(typeFilter);

		// The combined filter is appended to the event's existing filters rather than replacing
		// them.
		List<QFilter> filters = e.getQFilters();
		filters.addAll(templist);
		e.setCustomQFilters(filters);
	}

	/**
	 * Same dispatch as billListHyperLinkClick, and the double-click is cancelled the same way.
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		String type = (String) getView().getFormShowParameter().getCustomParam("selectaction");
		if (type != null) {
			if (type.equals("FieldEdit")) {
				returnData();
			} else if (type.equals("doOpenParent")) {
				getView().returnDataToParent(getCurrentSelector());
				getView().close();
			}
		} else {
			BillList billList = getView().getControl("billlistap");
			getView().returnDataToParent(billList.getSelectedRows());
			getView().close();
		}
		evt.setCancel(true);
	}

	@Override
	protected QFilter filter() {
		return new QFilter("modeltype", "in", getModelFilterContent());
	}

	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent nodeEvent) {
		FormShowParameter showParameter = getView().getFormShowParameter();
		// The node filter is built here only in doOpenParent mode; every other mode uses the base
		// class.
		if (!"doOpenParent".equals(showParameter.getCustomParam("selectaction"))) {
			super.buildTreeListFilter(nodeEvent);
			return;
		}
		String nodeId = nodeEvent.getNodeId().toString();
		String thisAppId = (String) getView().getFormShowParameter().getCustomParam("bizappid");

		String pagetype = (String) getView().getFormShowParameter().getCustomParam("pagetype");
		// On extension pages the list is limited to the referenced app, whichever node was
		// clicked.
		if ((pagetype != null) && ("extend".equals(pagetype))) {
			String refappId = (String) getView().getFormShowParameter().getCustomParam("refappid");
			QFilter filters = new QFilter("bizappid", "in", refappId);
			filters.and(filter());
			nodeEvent.addQFilter(filters);
			nodeEvent.setCancel(true);
			return;
		}
		// For the root node (-1) with a current app, the list covers the apps of the current app's
		// cloud plus those of the clouds numbered SYS and DEV.
		if (("-1".equals(nodeId)) && (StringUtils.isNotEmpty(thisAppId))) {
			ORM orm = ORM.create();
			JSONArray clouds = new JSONArray();
			clouds.add("SYS");
			clouds.add("DEV");
			QFilter filter = new QFilter("number", "in", clouds);

			DataSet dataset = orm.queryDataSet("bos_devportal_bizcloud", "bos_devportal_bizcloud", "id,number",
					new QFilter[] { filter });
			// The finally block always closes the dataset; if the body failed, a close failure is
			// attached as suppressed so the original error is the one thrown.
			Throwable primaryError = null;
			try {
				JSONArray apps = new JSONArray();
				if (StringUtils.isNotEmpty(thisAppId)) {
					DynamicObject doj = BizCloudServiceHelp.getBizCloudByAppID(thisAppId);
					String thisCloudId = doj.getString("id");
					apps.addAll(getUnitIdsByCloudId(thisCloudId));
				}
				// Cloud ids are collected first, and the unit lookups for them run after the
				// dataset has been read.
				List<String> tempList = new ArrayList<String>();
				for (Row row : dataset) {
					tempList.add(row.getString(0));
				}
				for (String cloudId : tempList) {
					apps.addAll(getUnitIdsByCloudId(cloudId));
				}
				QFilter filters = new QFilter("bizappid", "in", apps);
				filters.and(filter());
				nodeEvent.addQFilter(filters);
				nodeEvent.setCancel(true);
			} catch (Throwable error) {
				primaryError = error;
				throw error;
			} finally {
				if (dataset != null) {
					if (primaryError != null) {
						try {
							dataset.close();
						} catch (Throwable closeError) {
							primaryError.addSuppressed(closeError);
						}
					} else {
						dataset.close();
					}
				}
			}
		} else {
			super.buildTreeListFilter(nodeEvent);
		}
	}

	/**
	 * Per-instance cache of all apps left after blacklist filtering, keyed by bizcloud id. It is
	 * filled only while empty and never cleared, so it lasts as long as this plugin instance.
	 */
	private Map<String, List<DynamicObject>> cloudAppInfos = new HashMap<String, List<DynamicObject>>(10);

	/**
	 * Loads the whole app table once, with run-mode and product blacklists applied, and groups it
	 * by cloud; later calls read the map. An unknown cloud id yields a new empty list. If the load
	 * finds no apps, the map stays empty and the load repeats on the next call.
	 */
	private List<DynamicObject> getAllBizAppsByCloudId(String cloudId) {
		if (this.cloudAppInfos.isEmpty()) {
			QFilter[] filters = RunModeServiceHelper.getAppIdBlacklistFilters(null, "id");
			filters = appendAppIdQFilter(filters, "id");
			Map<Object, DynamicObject> mapObject = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",

					"id,number,name,description,sequence,image,masterid,type,parentid,inheritpath,bizcloud,deploystatus,visible", filters);

			Collection<DynamicObject> allBizapps = mapObject.values();
			for (DynamicObject app : allBizapps) {
				String bizcloudId = app.getString("bizcloud.id");
				if (this.cloudAppInfos.get(bizcloudId) == null) {
					this.cloudAppInfos.put(bizcloudId, new ArrayList(10));
				}
				((List) this.cloudAppInfos.get(bizcloudId)).add(app);
			}
		}
		return (List) this.cloudAppInfos.getOrDefault(cloudId, new ArrayList(3));
	}

	/**
	 * Adds a "not in" filter for the product-level app blacklist. With an empty blacklist the
	 * input array is returned as is, possibly null. Example: input [f1] with blacklist [a, b]
	 * gives [f1, fieldName not in (a, b)].
	 */
	private QFilter[] appendAppIdQFilter(QFilter[] appIdFilter, String fieldName) {
		ProductSettingService productService = (ProductSettingService) ServiceFactory
				.getService(ProductSettingService.class);
		List<String> appids = productService.getAppIdBlackList();
		if (!appids.isEmpty()) {
			List<QFilter> list = new ArrayList<QFilter>();
			if (appIdFilter != null) {
				list.addAll(Arrays.asList(appIdFilter));
			}
			list.add(new QFilter(fieldName, "not in", appids.toArray()));
			return (QFilter[]) list.toArray(new QFilter[list.size()]);
		}
		return appIdFilter;
	}

	@Override
	protected List<TreeNode> getAppNodesByCloudId(List<String> cloudIds) {
		List<TreeNode> appNodes = new ArrayList<TreeNode>();
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String pageType = (String) formShowParameter.getCustomParam("pagetype");
		if ((pageType != null) && ("extend".equals(pageType))) {
			String refAppId = (String) formShowParameter.getCustomParam("refappid");
			AppMetadata refAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(refAppId, true);
			String refAppName = refAppMeta.getName().toString();
			for (String cloudId : cloudIds) {
				TreeNode node = new TreeNode(cloudId, refAppId, refAppName);
				appNodes.add(node);
			}
		} else {
			// Ids of all apps are gathered so one dictionary query serves every cloud.
			List<String> appIds = new ArrayList(10);
			DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
			for (DynamicObject app : allBizApps) {
				appIds.add(app.getString("id"));
			}
			Map<String, Map<String, Object>> dictionaries = getDictionaries(appIds);
			for (String cloudId : cloudIds) {
				List<DynamicObject> dynamicObjects = getAllBizAppsByCloudId(cloudId);
				for (DynamicObject dynamicObject : dynamicObjects) {
					String name = ((OrmLocaleValue) dynamicObject.get("name")).toString();
					String type = dynamicObject.getString("type");
					if ("0".equals(type)) {
						TreeNode node = new TreeNode();
						String nodeId = dynamicObject.getString("id");
						// Map keys are unique, so at most one entry matches and replaces the ORM
						// name.
						for (Map.Entry<String, Map<String, Object>> map : dictionaries.entrySet()) {
							if (nodeId.equals(map.getKey())) {
								name = (String) ((Map) map.getValue()).get("name");
							}
						}
						node.setId(nodeId);
						node.setText(name);
						node.setParentid(cloudId);
						appNodes.add(node);
					}
				}
			}
		}
		return appNodes;
	}

	/**
	 * Reads app names and descriptions for the current language in one query, keyed by app id. The
	 * ids are quoted and inlined into the IN list by changeSetToSqlStr. An id with no row for this
	 * locale is absent from the result, and the caller then keeps its ORM name.
	 */
	private Map<String, Map<String, Object>> getDictionaries(List<String> appIds) {
		String sql = "select b.fid, d.fname, d.fdescription from t_meta_bizapp b left join t_meta_appruntime_l d on b.fnumber = d.fappid where b.fid in (%s) and d.flocaleid = '%s'";
		sql = String.format(sql, new Object[] { changeSetToSqlStr(appIds), Lang.get().toString() });
		return (Map) DB.query(DBRoute.meta, sql, new ResultSetHandler() {
			public Object handle(ResultSet resultSet) throws Exception {
				Map<String, Map<String, Object>> rs = new HashMap(16);
				while (resultSet.next()) {
					Map<String, Object> map = new HashMap(16);
					String id = resultSet.getString(1);
					map.put("name", resultSet.getString(2));
					map.put("description", resultSet.getString(3));
					rs.put(id, map);
				}
				return rs;
			}
		});
	}

	/**
	 * Joins the items into single-quoted, comma-separated values, skipping nulls and empty values;
	 * Map.Entry items contribute their value. Example: [a, null, b] gives 'a','b'. A null or empty
	 * list, or one with no usable items, yields null.
	 */
	private static String changeSetToSqlStr(List<String> set) {
		if ((set != null) && (!set.isEmpty())) {
			StringBuilder sb = new StringBuilder();
			for (Object item : set) {
				if (item == null) {
					continue;
				}
				String val = null;
				if ((item instanceof String)) {
					val = item.toString();
				} else if ((item instanceof Map.Entry)) {
					Object tVal = ((Map.Entry) item).getValue();
					val = tVal == null ? null : tVal.toString();
				}
				if (StringUtils.isNotEmpty(val)) {
					sb.append('\'').append(val).append("',");
				}
			}
			String str = sb.toString();
			// Drops the trailing comma that the loop leaves after the last value.
			if (str.length() > 0) {
				return str.substring(0, str.length() - 1);
			}
			return null;
		}
		return null;
	}

	@Override
	protected QFilter getModelFilter(String nodeId) {
		QFilter qFilter = null;
		ORM orm = ORM.create();
		boolean isCloud = orm.exists("bos_devportal_bizcloud", nodeId);
		if ("-1".equals(nodeId)) {
			qFilter = new QFilter("dentityid", "is not null", "");
		} else if (isCloud) {
			JSONArray units = getUnitIdsByCloudId(nodeId);
			qFilter = new QFilter("bizappid", "in", units);
		} else {
			JSONArray units = geUnitIdsByAppId(nodeId);
			qFilter = new QFilter("bizappid", "in", units);
		}
		return qFilter;
	}

	/**
	 * Finds the app's cloud, collects each app in that cloud whose masterid equals appId, then
	 * appends appId itself. Example: app A with apps X and Y mastered by A gives [X, Y, A].
	 */
	private JSONArray geUnitIdsByAppId(String appId) {
		DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp",

				"id, bizcloud");
		DynamicObject bizcloud = app.getDynamicObject("bizcloud");
		String cloudId = bizcloud.getString("id");
		DynamicObjectCollection appList = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
		JSONArray appIds = new JSONArray();
		for (DynamicObject obj : appList) {
			String bizAppId = obj.getString("id");
			String tMasterId = obj.getString("masterid");
			if (StringUtils.equals(appId, tMasterId)) {
				appIds.add(bizAppId);
			}
		}
		appIds.add(appId);
		return appIds;
	}

	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);

		String treeNodeId = (String) getView().getFormShowParameter().getCustomParam("treeRootNodeId");
		if (StringUtils.isNotBlank(treeNodeId)) {
			TreeNode node = (TreeNode) getTreeModel().getRoot().getTreeNode(treeNodeId, 10);
			if (node != null) {
				node.setParentid("");
				node.setIsOpened(true);
				getTreeListView().getTreeModel().setRoot(node);
				getTreeModel().setCurrentNodeId(node.getId());
			}
		}
	}

	/**
	 * Selects and focuses the node named by currentNodeId when it is found within depth 10 of the
	 * root.
	 */
	public void afterCreateNewData(EventObject e) {
		String currentNodeId = (String) getView().getFormShowParameter().getCustomParam("currentNodeId");
		if (StringUtils.isNotBlank(currentNodeId)) {
			TreeNode node = (TreeNode) getTreeModel().getRoot().getTreeNode(currentNodeId, 10);
			if (node != null) {
				getTreeModel().setCurrentNodeId(currentNodeId);
				getTreeListView().getTreeView().focusNode(node);
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);
		if (isBillFormModel(args.getFormShowParameter())) {
			FormShowParameter form = (FormShowParameter) args.getSource();
			form.setCaption(ResManager.loadKDString("单据列表", "BosEntityTreePlugin_0", "bos-designer-plugin",
					new Object[0]));
		}
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		if (isBillFormModel(getView().getFormShowParameter())) {
			List<IListColumn> columns = args.getListColumns();
			if (CollectionUtils.isEmpty(columns)) {
				return;
			}
			Iterator it = columns.iterator();
			while (it.hasNext()) {
				IListColumn listColumn = (IListColumn) it.next();
				if ((StringUtils.equals("modeltype", listColumn.getListFieldKey()))
						&& ((listColumn instanceof ListColumn))) {
					it.remove();
					return;
				}
			}
		}
	}

	/**
	 * True only when the modeltype custom parameter is exactly BillFormModel; a null show
	 * parameter or a missing value gives false.
	 */
	private boolean isBillFormModel(FormShowParameter showParameter) {
		if ((showParameter != null) && (showParameter.getCustomParam("modeltype") != null)) {
			String modeltype = (String) showParameter.getCustomParam("modeltype");
			if ((StringUtils.isNotEmpty(modeltype)) && (StringUtils.equals("BillFormModel", modeltype))) {
				return true;
			}
		}
		return false;
	}
}
