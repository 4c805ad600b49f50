/*
 * Shows a filterable grid of form designs whose model type is enabled (widget and card models by
 * default), beside a tree of business clouds and apps. On creation it builds the tree, queries all
 * form designs from the metadata database, adds function group names and source page numbers, and
 * caches the list as JSON in the page cache and in an in-memory field. Tree clicks filter the
 * cached list by the selected cloud or app and its extension apps, and search text filters it by
 * number or name. Both paths end in refreshEntryGrid, which rebuilds every grid row. Toolbar items
 * clear the function group cache or open modal forms for create, export, delete, inherit and
 * extend, passing the selected form's ids as custom parameters.
 */
package kd.bos.newdevportal.card;

import com.alibaba.fastjson.JSONArray;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.designer.tree.BizAppTreeBuilder;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.devportal.bizobjext.DevpPermissionUtils;
import kd.bos.newdevportal.bean.DynamicFormInfo;
import kd.bos.newdevportal.bean.EntityFormInfo;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.newdevportal.dynamicform.AppFunctionCacheUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 *
 * 卡片列表页面
 */
public class CardListManagerPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener{

	/**
	 * In-memory copy of the form list; getDynamicFormCache returns it directly when it has
	 * entries, so it is checked before the page cache.
	 */
	protected List<DynamicFormInfo> dynamicFormListInfos;
	private static final String Key_Number = "number";
	private static final String Key_Name = "name";
	private static final String Key_SourcePage = "sourcepage";
	private static final String Key_BizApp = "bizapp";
	private static final String Key_Function = "function";
	private static final String Key_BizCloud = "bizCloud";
	private static final String Key_Modifier = "modifier";
	private static final String Key_ModifyDate = "modifyDate";
	private static final String Key_BizUnitId = "bizunitid";
	private static final String Key_Collect = "like";

	protected static final String Key_TreeView = "treeviewap";
	/**
	 * Page cache key holding the serialized BizAppTreeBuilder, written by buildTreeNodes and read
	 * back by doSearchByNodeId to resolve clouds, apps and extension apps.
	 */
	protected static final String CacheId_TreeNodes = "nodes";
	/**
	 * Page cache key for the last clicked tree node id, which treeNodeClick uses to skip a repeat
	 * click on the same node.
	 */
	protected static final String CacheId_CurrNode = "currnode";
	protected static final String Key_EntryEntity = "entryentity";
	protected static final String Key_Search = "search";
	/**
	 * Sent as the literal "type" parameter of the export form; it is not the value returned by
	 * getPageType.
	 */
	protected static final String PAGETYPE = "PAGE_TYPE";
	/**
	 * Toolbar item key that itemClick handles before any row selection check.
	 */
	protected static final String Key_BtnClearAppFuncCache = "btnclearappfunccache";
	protected static final String EntityId_Form = "bos_formmeta";
	protected static final String EntityId_App = "bos_devportal_bizapp";
	protected static final String EntityId_Cloud = "bos_devportal_bizcloud";
	protected static final String EntityId_User = "bos_user";
	// 目前使用的动态表单类型
	protected List<String> enableModelTypes = new ArrayList<>(5);


	@Override
	public void initialize() {
		// Registers this plugin as the listener for toolbar item clicks, tree node clicks and
		// search enter, which route to itemClick, treeNodeClick and search.
		super.initialize();
		this.addItemClickListeners("toolbarap");
		TreeView tView = this.getControl(Key_TreeView);
		tView.addTreeNodeClickListener(this);
		Search search = this.getControl(Key_Search);
		search.addEnterListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The order of the steps below matters: the tree builder must be cached before any node
		// filter, enableModelTypes must be filled before loadAllDynamicFormList because forms of
		// other model types are dropped, and the list must be cached before doSearch reads it
		// back; the empty search text then shows every loaded form.
		super.afterCreateNewData(e);
		// 加载业务云，业务应用节点
		TreeNode rootNode = this.buildTreeNodes();
		TreeView tView = this.getControl(Key_TreeView);
		tView.addNode(rootNode);
		// 加载可用的表单类型
		this.loadEnableModelType();
		// 加载动态表单列表
		List<DynamicFormInfo> allDynamicFormList = this.loadAllDynamicFormList();
		//缓存动态表单列表
		this.putDynamicFormCache(allDynamicFormList);
		//查询全部数据
		this.doSearch("");

	}

	/**
	 * 获取业务应用节点
	 * @return 业务云、应用树
	 */
	private TreeNode buildTreeNodes() {
		// Builds the cloud and app tree in runtime mode; the returned root is relabeled with id
		// "0", the localized cloud caption and an empty parent id, and opened so its children
		// show.
		BizAppTreeBuilder bizAppTreeBuilder = new BizAppTreeBuilder();
		bizAppTreeBuilder.setRuntime(true);
		TreeNode root = bizAppTreeBuilder.buildTree();
		root.setId("0");
		root.setText(ResManager.loadKDString("业务云", "CardListManagerPlugin_0", "bos-devportal-new-plugin"));
		root.setParentid("");
		root.setIsOpened(true);
		// The whole builder is serialized, not only the root, so later filters can recover both
		// the tree and the map from app ids to extension app ids.
		String json = SerializationUtils.toJsonString(bizAppTreeBuilder);
		this.getPageCache().put(CacheId_TreeNodes, json);
		return root;
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// A click on the node already recorded in the page cache does nothing; on the first click
		// no node id is cached yet, so filtering runs.
		String newNodeId = (String)e.getNodeId();
		String currNodeId = this.getPageCache().get(CacheId_CurrNode);
		if (newNodeId.equals(currNodeId)) {
			return;
		}
		List<DynamicFormInfo> allForms = this.getDynamicFormCache();
		this.doSearchByNodeId(allForms,newNodeId);
		// 更新当前的业务云，应用节点
		this.getPageCache().put(CacheId_CurrNode, newNodeId);
	}

	/**
	 * 根据节点id筛选
	 * @param allForms
	 * @param nodedId
	 */
	private void doSearchByNodeId(List<DynamicFormInfo> allForms,String nodedId) {
		// Filtering rules: a blank id or the root id keeps every form; a direct child of the root
		// is treated as a cloud, so its id, each app id under it and each app's extension ids are
		// collected; any other id is treated as an app and joined with its extension ids. Only the
		// root's direct children are checked as clouds.
		List<DynamicFormInfo> myForms =  new ArrayList<>();
		if (StringUtils.isBlank(nodedId)) {
			myForms.addAll(allForms);
		}else {
			// 查找当前选中的云，应用节点
			String rootNodeJson = this.getPageCache().get(CacheId_TreeNodes);
			BizAppTreeBuilder bizAppTreeBuilder = (BizAppTreeBuilder)SerializationUtils.fromJsonString(rootNodeJson, BizAppTreeBuilder.class);
			TreeNode rootNode = bizAppTreeBuilder.getRootNode();
			if (!rootNode.getId().equals(nodedId)) {
				TreeNode  cloudNode = null;
				for (TreeNode node :rootNode.getChildren()) {
					if (node.getId().equals(nodedId)) {
						cloudNode = node;
						break;
					}
				}
				Set<String> bizAppIds = new HashSet<>();
				if (cloudNode != null) {
					// 如果是云节点【也支持业务应用选择扩展业务应用】
					bizAppIds.add(nodedId);
					if (cloudNode.getChildren() != null) {
						for (TreeNode bizAppNode : cloudNode.getChildren()) {
							// 原始应用
							bizAppIds.add(bizAppNode.getId());
							// 扩展应用
							bizAppIds.addAll((Collection) bizAppTreeBuilder.getAppExtIds().get(bizAppNode.getId()));
						}
					}
				}else {
					// 如果是应用节点
					bizAppIds.add(nodedId);
					// 如果选择的应用节点，则也把其扩展应用加进来
					bizAppIds.addAll((Collection) bizAppTreeBuilder.getAppExtIds().get(nodedId));
				}
				// Forms are kept by their bizApp id only; for example, clicking app A whose
				// extensions are B and C keeps the forms whose bizApp is A, B or C, in cached list
				// order.
				for (DynamicFormInfo form : allForms) {
					if (bizAppIds.contains(form.getBizApp())) {
						myForms.add(form);
					}
				}
			}else {
				myForms.addAll(allForms);
			}
		}
		// The grid is rebuilt even when no form matches, which leaves it empty.
		this.refreshEntryGrid(myForms);

	}

	/**
	 * 根据搜索文本筛选
	 * @param searchText 查询文本
	 */
	private void doSearch(String searchText) {
		// Search always starts from the full cached list, so it ignores whichever tree node is
		// currently selected; blank text shows every form.
		List<DynamicFormInfo> lists = this.getDynamicFormCache();
		List<DynamicFormInfo>formLists = new ArrayList<>();
		if (StringUtils.isBlank(searchText)) {
			formLists.addAll(lists);
		}else {
			for (DynamicFormInfo cloud : lists) {
				// Since && binds tighter than ||, a form matches when either its non-blank number
				// or its non-blank name contains the text as a case-sensitive substring; for
				// example, "card" matches number "bos_card" but not "Card".
				if (StringUtils.isNotBlank(cloud.getNumber())
						&& cloud.getNumber().indexOf(searchText) >= 0
						||
						StringUtils.isNotBlank(cloud.getName())
								&& cloud.getName().indexOf(searchText) >= 0) {
					formLists.add(cloud);
				}
			}
		}
		this.refreshEntryGrid(formLists);
	}

	/**
	 * 从缓存中获取动态表单
	 */
	private List<DynamicFormInfo> getDynamicFormCache() {
		// Three-level lookup: the in-memory field when it has entries, else the JSON in the page
		// cache under getFormListCacheId, else a fresh database load. A freshly loaded list is
		// kept in the field but not written back to the page cache, and its content depends on
		// enableModelTypes being filled at that moment.
		if (dynamicFormListInfos != null && !dynamicFormListInfos.isEmpty()) {
			return dynamicFormListInfos;
		}
		String listJsonString = this.getPageCache().get(getFormListCacheId());
		if (StringUtils.isBlank(listJsonString) || "[]".equals(listJsonString)) {
			this.dynamicFormListInfos = this.loadAllDynamicFormList();
		}else {
			this.dynamicFormListInfos = SerializationUtils.fromJsonStringToList(listJsonString, DynamicFormInfo.class);
		}
		return dynamicFormListInfos;
	}

	/**
	 * 从动态表单中获取选中的表单
	 * @return 动态表单信息
	 */
	private DynamicFormInfo getSelectForm() {
		// A record counts as selected only when the grid has rows, a current row index is set and
		// the grid reports at least one selected row; otherwise a tip is shown and null is
		// returned.
		int rowCount = this.getModel().getEntryRowCount(Key_EntryEntity);
		int rowIndex = this.getModel().getEntryCurrentRowIndex(Key_EntryEntity);
		EntryGrid grid = this.getView().getControl(Key_EntryEntity);
		int[] selRows = grid.getSelectRows();
		if (rowCount == 0 || rowIndex < 0 || selRows == null || selRows.length < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "CardListManagerPlugin_1", "bos-devportal-new-plugin"));
			return null;
		}
		// The form is resolved by the number in the current row, not by the selected row indexes,
		// through a linear scan of the cached list; null is returned when no cached form has that
		// number.
		String number = (String)this.getModel().getValue(Key_Number, rowIndex);
		List<DynamicFormInfo> allFormList = this.getDynamicFormCache();
		DynamicFormInfo form = null;
		for (DynamicFormInfo info : allFormList) {
			if (number.equals(info.getNumber())) {
				form = info;
				break;
			}
		}
		return form;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Clearing the function group cache and creating a page are handled first because they
		// need no selected row; every other key, including unknown ones, requires a selected form.
		if (Key_BtnClearAppFuncCache.equals(key)) {
			// 清除功能分组缓存
			AppFunctionCacheUtils.removeCache();
			this.getView().showSuccessNotification(ResManager.loadKDString("功能分组缓存清除成功。", "CardListManagerPlugin_2", "bos-devportal-new-plugin"));
			return;
		}
		if ("baritenew".equals(key)) {
			this.createParam();
			return;
		}
		DynamicFormInfo info = this.getSelectForm();
		// When getSelectForm fails it has already shown its own tip, so a second tip follows here.
		if (null == info) {
			this.getView().showTipNotification(ResManager.loadKDString("数据可能已删除，请重新刷新页面。", "CardListManagerPlugin_3", "bos-devportal-new-plugin"));
			return;
		}
		switch (key) {
			case "bariteexport":
				this.exportParam(info);
				break;
			case "baritedelete":
				this.deleteParam(info);
				break;
			case "bariteinherit":
				this.inherit(info);
				break;
			case "bariteextend":
				this.extendParam(info);
				break;
			default:
				break;
		}
	}

	/**
	 * 新建
	 */
	protected void createParam() {
		// Opens the create page dialog modally and tells it which page type to create through
		// getPageType; its close is routed back under the "createPageCallBack" key.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bos_devpn_crtpage");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.getCustomParams().put("createPageType", getPageType());
		CloseCallBack callBack = new CloseCallBack(this, "createPageCallBack");
		formShowParameter.setCloseCallBack(callBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 导出
	 * @param info 动态表单信息
	 */
	protected void exportParam(DynamicFormInfo info) {
		String bizAppId = info.getBizApp();
		String bizFormNumber = info.getNumber();
		String bizunitId = info.getBizUnitId();
		String bizFormId = info.getFormId();

		// The app id, form id and form number are also kept in the page cache under fixed keys, in
		// addition to being passed as custom parameters below.
		this.getPageCache().put("bizappid", bizAppId);
		this.getPageCache().put("bizformid", bizFormId);
		this.getPageCache().put("bizformnumber", bizFormNumber);

		FormShowParameter parameter = new FormShowParameter();
		parameter.setCaption(ResManager.loadKDString("导出页面", "CardListManagerPlugin_4", "bos-devportal-new-plugin"));
		parameter.setCustomParam("bizappid", bizAppId);
		parameter.setCustomParam("bizunitid", bizunitId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devp_exportsource");
		parameter.setCustomParam("bizid", bizFormId);
		parameter.setCustomParam("bizformnumber", bizFormNumber);
		parameter.setCustomParam("type", PAGETYPE);
		// 设置弹窗关闭回调
		CloseCallBack callBack = new CloseCallBack(this, "exportsourcecallback");
		parameter.setCloseCallBack(callBack);
		// 打开视图
		this.getView().showForm(parameter);
		// The export is logged against the form metadata entity as soon as the dialog is shown,
		// before the user acts in it.
		AppUtils.addLog(EntityId_Form, ResManager.loadKDString("导出", "CardListManagerPlugin_5", "bos-devportal-new-plugin"),
				ResManager.loadKDString("导出表单", "CardListManagerPlugin_6", "bos-devportal-new-plugin"));

	}

	/**
	 * 继承页面
	 */
	protected void inherit(DynamicFormInfo info) {
		String bizAppId = info.getBizApp();
		String bizUnitId = info.getBizUnitId();
		String modeltype = info.getModelType();
		// For a PC layout, the stored model type is replaced by the modeltype field of the form's
		// metadata record loaded from cache, so the inherit dialog receives that model type
		// instead.
		if("PCLayout".equals(modeltype)){
			String formId = info.getFormId();
			modeltype = BusinessDataServiceHelper.loadSingleFromCache(formId, EntityId_Form, "modeltype")
					.getString("modeltype");
		}
		// The selected form becomes the parent: its form id, name and number are passed as
		// parentId, parentName and parentNumber.
		String parentId = info.getFormId();
		String parentName = info.getName();
		String parentNumber = info.getNumber();
		FormShowParameter parameter = new FormShowParameter();
		//表单标识
		parameter.setFormId("bos_devp_pageinherit");
		//自定义参数
		parameter.setCustomParam("bizAppId", bizAppId);
		parameter.setCustomParam("bizunitid", bizUnitId);
		parameter.setCustomParam("modeltype", modeltype);
		parameter.setCustomParam("parentId", parentId);
		parameter.setCustomParam("parentName", parentName);
		parameter.setCustomParam("parentNumber", parentNumber);
		//打开方式
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCaption(ResManager.loadKDString("继承页面", "CardListManagerPlugin_7", "bos-devportal-new-plugin"));
		//设置弹窗关闭侦听
		CloseCallBack callBack = new CloseCallBack(this,"inheritPageWindowClose");
		parameter.setCloseCallBack(callBack);
		//显示页面
		this.getView().showForm(parameter);
	}

	private void extendParam(DynamicFormInfo info) {
		String bizAppId = info.getBizApp();
		String bizUnitId = info.getBizUnitId();
		String bizformId = info.getFormId();
		String bizPageName = info.getName();
		String bizPageNumber = info.getNumber();
		String modelType = info.getModelType();
		// 实体名称
		String entityId = "";
		// Only entity-backed forms carry an entity id; for plain dynamic forms the dialog gets an
		// empty string.
		if (info instanceof  EntityFormInfo) {
			entityId = ((EntityFormInfo) info).getEntityId();
		}
		// 获取当前表单的扩展表单数量
		String count = DevportalUtil.getParallelExtCountByIsv(bizformId, EntityId_Form, "parentid");
		if ("0".equals(count)) {
			// 判断是否是扩展态，如果是扩展态，就必须有应用扩展之后才能页面扩展
			String extbizAppId = this.getExtAppByAppId(bizAppId);
			// A page is extended only inside an extension of its app; when the query finds no
			// extension app, the user is asked to extend the app first.
			if (StringUtils.isBlank(extbizAppId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先扩展应用", "CardListManagerPlugin_8", "bos-devportal-new-plugin"));
				return;
			}
			this.getPageCache().put("bizunitid", bizUnitId);
			this.getPageCache().put("extbizAppId", extbizAppId);

			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_devp_extappextpage");
			parameter.setCustomParam("extBizAppId", extbizAppId);
			parameter.setCustomParam("oriBizunitId", bizUnitId);
			parameter.setCustomParam("oriFormId", bizformId);
			parameter.setCustomParam("oriBizPageName", bizPageName);
			parameter.setCustomParam("oriBizPageNumber", bizPageNumber);
			parameter.setCustomParam("modelType", modelType);
			parameter.setCustomParam("entityid", entityId);

			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCaption(ResManager.loadKDString("扩展页面", "CardListManagerPlugin_9", "bos-devportal-new-plugin"));
			//设置弹窗关闭侦听
			CloseCallBack callBack = new CloseCallBack(this,"extendPageWindowClose");
			parameter.setCloseCallBack(callBack);
			//显示页面
			this.getView().showForm(parameter);

		}else {

			this.getView().showTipNotification(ResManager.loadKDString("该页面仅可扩展1次。","CardListManagerPlugin_10", "bos-devportal-new-plugin"));
		}
	}

	private String getExtAppByAppId(String bizAppId) {
		// Finds an app whose master is the given app and which belongs to the current ISV; when
		// the ISV id equals a fixed id (ignoring case), apps with a null or single-space isv also
		// match. The id of the first row is returned, or "" when nothing matches.
		QFilter q = new QFilter("masterid", "=", bizAppId);
		String currentIsv = ISVService.getISVInfo().getId();
		QFilter qIsv = new QFilter("isv", "=", currentIsv);
		if ("kingdee".equalsIgnoreCase(currentIsv)) {
			QFilter qIsvNull = new QFilter("isv", "is null", Boolean.TRUE);
			qIsvNull = qIsvNull.or(new QFilter("isv", "=", " "));
			qIsv = qIsv.or(qIsvNull);
		}
		String extAppId = "";
		QFilter[] filters = new QFilter[] { q, qIsv };
		DynamicObjectCollection apps = QueryServiceHelper.query(EntityId_App, "id,number", filters);
		if (apps != null && !apps.isEmpty()) {
			extAppId = apps.get(0).getString("id");
		}
		return extAppId;
	}


	/**
	 * 删除页面
	 * @param info 动态表单信息
	 */
	protected void deleteParam(DynamicFormInfo info) {

		// Deletion passes three gates in order: the app must belong to the current developer, the
		// user must hold the page permission checked here, and checkDeleteResource must return
		// true; failing any one of them stops before the dialog opens.
		String  bizAppId = info.getBizApp();
		// 判断资源的所属开发商
		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
			getView().showTipNotification(ResManager.loadKDString("当前开发商没有该资源权限。", "CardListManagerPlugin_11", "bos-devportal-new-plugin"));
			return;
		}
		boolean isHasPermisson = DevpPermissionUtils.hasBizPageViewPermission(this.getView().getFormShowParameter().getAppId(), "4715e1f1000000ac");
		if (!isHasPermisson) {
			getView().showMessage(ResManager.loadKDString("请添加权限后再试。", "CardListManagerPlugin_12", "bos-devportal-new-plugin"));
			return;
		}
		String formId = info.getFormId();
		boolean checkDeleteResource = AppUtils.checkDeleteResource(formId, bizAppId, getView(), "page", "devportal");
		if (!checkDeleteResource) {
			return;
		}
		String formName = info.getName();
		String bizUnitId = info.getBizUnitId();
		String isCollection = "";
		String jSessionId = "";
		// With isCollection empty, the source entry is the form id plus a dash; for example, form
		// "123" gives the JSON array ["123-"] passed as source.
		String source = formId + "-" + isCollection;
		JSONArray pageArray = new JSONArray();
		pageArray.add(source);

		// The deletion context is also kept in the page cache under the keys below.
		this.getPageCache().put("bizAppId", bizAppId);
		this.getPageCache().put("formid", formId);
		this.getPageCache().put("bizunitid", bizUnitId);
		this.getPageCache().put("iscollection", isCollection);

		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devportal_confirmdel");

		parameter.setCustomParam("message",  String.format(ResManager.loadKDString("确定删除页面%s吗？", "CardListManagerPlugin_13", "bos-devportal-new-plugin"),formName));
		parameter.setCustomParam("source", pageArray.toJSONString());
		parameter.setCustomParam("type", "page");
		parameter.setCustomParam("bizappid", bizAppId);
		parameter.setCustomParam("jsessionid", jSessionId);
		parameter.setCloseCallBack(new CloseCallBack(this, "pageDeleteCallBack"));

		this.getView().showForm(parameter);
	}

	/**
	 * 缓存动态表单对象
	 * @param lists 动态表单列表
	 */
	private void putDynamicFormCache(List<DynamicFormInfo> lists) {
		// Writes the list as JSON under getFormListCacheId and keeps the same list object in the
		// field, so later reads through getDynamicFormCache skip deserializing.
		String listsJsonString = SerializationUtils.toJsonString(lists);
		this.getPageCache().put(getFormListCacheId(), listsJsonString);
		this.dynamicFormListInfos = lists;
	}




	/**
	 * 刷新分录表格
	 * @param formLists 动态表单列表
	 */
	protected void refreshEntryGrid(List<DynamicFormInfo> formLists) {
		// A null list leaves the grid untouched, whereas an empty list clears it.
		if (formLists == null) {
			return;
		}
		// Distinct app, cloud and modifier ids are gathered first so each kind is loaded in one
		// batch from cache instead of once per row.
		Set<String> appIds = new HashSet<>(16);
		Set<String> cloudIds = new HashSet<>(16);
		Set<Long> userIds = new HashSet<>(16);
		for (DynamicFormInfo info : formLists) {
			if (StringUtils.isNotBlank(info.getBizApp())) {
				appIds.add(info.getBizApp());
			}
			if (StringUtils.isNotBlank(info.getBizCloud())) {
				cloudIds.add(info.getBizCloud());
			}
			if (StringUtils.isNotBlank(info.getModifier())) {
				// Modifier ids must be numeric strings, since they are parsed to Long here and
				// again for the row lookup.
				userIds.add(Long.parseLong(info.getModifier()));
			}
		}
		MainEntityType appDt = EntityMetadataCache.getDataEntityType(EntityId_App);
		MainEntityType cloudDt = EntityMetadataCache.getDataEntityType(EntityId_Cloud);
		MainEntityType userDt = EntityMetadataCache.getDataEntityType(EntityId_User);
		Map<Object, DynamicObject> apps = BusinessDataReader.loadFromCache(appIds.toArray(), appDt);
		Map<Object, DynamicObject> clouds = BusinessDataReader.loadFromCache(cloudIds.toArray(), cloudDt);
		Map<Object, DynamicObject> users = BusinessDataReader.loadFromCache(userIds.toArray(), userDt);

		this.getModel().getDataEntity(true);
		DynamicObjectCollection rows = this.getModel().getEntryEntity(Key_EntryEntity);
		// All rows are cleared and rebuilt with seq counting from 1 in list order; a reference
		// whose id was not returned by the batch load is set to null.
		rows.clear();
		EntryType entryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get("entryentity");
		int seq = 1;
		for (DynamicFormInfo info : formLists) {
			DynamicObject row = new DynamicObject(entryType);
			row.set("seq", seq);
			row.set(Key_Number, info.getNumber());
			row.set(Key_Name, info.getName());
			row.set(Key_SourcePage, info.getSourcePage());
			row.set(Key_BizApp, apps.get(info.getBizApp()));
			row.set(Key_Function, info.getFunction());
			row.set(Key_BizCloud, clouds.get(info.getBizCloud()));
			if (StringUtils.isNotBlank(info.getModifier())) {
				row.set(Key_Modifier, users.get(Long.parseLong(info.getModifier())));
			}
			row.set(Key_ModifyDate, info.getModifyDate());
			row.set(Key_Collect, info.getCollect());
			rows.add(row);
			seq ++;
		}
		// After the rebuild, only the entry grid is refreshed on the view.
		this.getView().updateView(Key_EntryEntity);
	}

	/**
	 * 加载动态表单列表
	 * @return 动态表单列表
	 */
	protected List<DynamicFormInfo> loadAllDynamicFormList() {


		// Builds the list from the form design query, keyed by form id in number order; a null or
		// empty result gives an empty list.
		Map<String, DynamicFormInfo> metas = queryFormDesignMeta();
		if (metas == null || metas.isEmpty()) {
			return new ArrayList<>(1);
		}
		List<DynamicFormInfo> allForms = new ArrayList<>(metas.size());
		Set<String> appIds = new HashSet<>(16);
		Map<String, AppFunctionPacketElement> appFunctions = new HashMap<>();
		for (Map.Entry<String, DynamicFormInfo> entry : metas.entrySet()) {
			DynamicFormInfo info = entry.getValue();
			String modelType = info.getModelType();
			// Forms whose model type is not enabled are left out of the result entirely.
			if (!enableModelTypes.contains(modelType)) {
				continue;
			}
			allForms.add(info);

			// 加载功能分组
			String bizAppId = info.getBizApp();
			// Each distinct app's metadata is loaded once, and its function map is merged into one
			// map keyed by function id; an id repeated across apps keeps the entry of the app
			// loaded last.
			if (StringUtils.isBlank(bizAppId) || appIds.contains(bizAppId)) {
				continue;
			}
			appIds.add(info.getBizApp());

			AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, true);
			appFunctions.putAll(appMeta.getMapFuncs());
		}
		// 设置客户端以及所属功能分组
		for (DynamicFormInfo meta : allForms) {
			String modelType = meta.getModelType();
			if (!enableModelTypes.contains(modelType)) {
				continue;
			}
			// Client is "1" for model types starting with "Mobile", else "0"; with the default
			// widget and card types it is always "0".
			String client = "0";
			if (modelType.startsWith("Mobile")) {
				client = "1";
			}
			meta.setClient(client);

			// 设置来源页面编码
			String sourcePageId = meta.getSourcePage();
			// sourcePage holds a form id from the query (the master id, or the parent id when the
			// master is blank); it is replaced by that form's number, or by "" when the id is not
			// a key of the query result.
			DynamicFormInfo source = metas.get(sourcePageId);
			meta.setSourcePage(source == null ? "" : source.getNumber());

			// 设置所属功能分组编码
			String bizUnitId = meta.getBizUnitId();
			// The function group is looked up by the form's business unit id; its localized name
			// is shown, or "" when no loaded app defines that id.
			AppFunctionPacketElement function = appFunctions.get(bizUnitId);
			meta.setFunction(function == null ? "" : function.getName().getLocaleValue());
		}
		return allForms;
	}



	/**
	 * 查询动态表单设计器的键值对
	 * @return 所有动态表单简表
	 */
	private static Map<String, DynamicFormInfo> queryFormDesignMeta() {
		// The inner joins keep only forms that have a name row in the current locale, an existing
		// app and a business unit link; the locale is formatted straight into the SQL text.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append(String.format(
				" SELECT a.FID,a.FNUMBER,a.FMODELTYPE,a.FPARENTID,a.FMASTERID,a.FBIZAPPID,a.FMODIFIERID,a.FMODIFYDATE,b.FNAME,c.FBIZCLOUDID,d.FBIZUNITID"
						+ " FROM T_META_FORMDESIGN a"
						+ " INNER JOIN T_META_FORMDESIGN_L b on a.FID = b.FID"
						+ " INNER JOIN T_META_BIZAPP c ON a.FBIZAPPID = c.FID "
						+ " INNER JOIN T_Meta_BizUnitRelForm d ON a.FID = d.FFORMID "
						+ " WHERE b.FLOCALEID = '%s'"
						+ " ORDER BY a.FNUMBER ASC", Lang.get().getLocale()));
		ResultSetHandler<Map<String, DynamicFormInfo>> action = new ResultSetHandler<Map<String, DynamicFormInfo>>() {

			@Override
			public Map<String, DynamicFormInfo> handle(ResultSet rs) throws Exception {
				// LinkedHashMap keeps the ORDER BY number order; a form linked to several business
				// units yields several rows with the same id, and the last row read replaces the
				// earlier ones.
				Map<String, DynamicFormInfo> map = new LinkedHashMap<>(10);
				while (rs.next()) {
					String id = rs.getString(1);
					String number = rs.getString(2);
					String modelType = rs.getString(3);
					String parentId = rs.getString(4);
					String masterId = rs.getString(5);
					String bizappId = rs.getString(6);
					String modifierId = rs.getString(7);
					Date modifyDate = rs.getDate(8);
					String name = rs.getString(9);
					String bizCloudId = rs.getString(10);
					String bizUnitId = rs.getString(11);
					DynamicFormInfo info = new DynamicFormInfo(number, name, modelType, bizappId, modifierId, modifyDate);
					info.setFormId(id);
					info.setBizCloud(bizCloudId);
					// The source page prefers the master id and falls back to the parent id;
					// loadAllDynamicFormList later turns it into a form number.
					info.setSourcePage(StringUtils.isBlank(masterId) ? parentId : masterId);
					info.setBizUnitId(bizUnitId);
					// Every form starts as not collected, with the value "0".
					info.setCollect("0");
					map.put(id, info);
				}
				return map;
			}
		};
		@SuppressWarnings("unchecked")
		Map<String, DynamicFormInfo> map = (Map<String, DynamicFormInfo>)DB.query(DBRoute.meta,sqlBuilder,action);
		return map;
	}

	/**
	 * 加载启用的动态表单类型
	 */
	protected void loadEnableModelType() {
		// Appends the enabled model types; loadAllDynamicFormList keeps only forms whose model
		// type is in this list.
		enableModelTypes.add("WidgetFormModel");
		enableModelTypes.add("CardModel");
	}


	protected String getFormListCacheId() {
		// Page cache key of the serialized form list; a subclass that overrides it gets its own
		// cache entry.
		return "CardFormList";
	}


	protected String getPageType() {
		// The create page type is the numeric value of the report page type, passed as a string.
		return String.valueOf(PageType.Report.getValue());
	}

	@Override
	public void search(SearchEnterEvent e) {
		Search search = (Search)e.getSource();
		// Only the search control with key "search" triggers filtering, which replaces the grid
		// with the forms matching the entered text.
		if (StringUtils.equals(Key_Search, search.getKey())) {
			String searchText = e.getText();
			this.doSearch(searchText);
		}
	}
}
