/*
 * Drives a developer-portal detail form for one business app: a tree of the app's function packets
 * on the left, page-type tabs with counts, and a grid of form metadata on the right. On creation
 * the tree is built from cached app metadata and the app header is filled in. After that, tree
 * clicks, both search boxes and tab switches all end in renderEntryEntity, which queries form
 * metadata joined with unit links and the user's shortcuts, retitles the tabs with counts, and
 * refills the grid. The page cache carries state between requests: the current node, the page
 * type, the search text, and a one-shot flag that stops a server-driven tab switch from reloading
 * the grid. Row operations add or remove shortcuts, open a designer, or open a modal inheritance
 * view whose result reopens this detail.
 */
package kd.bos.newdevportal.app.original;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.devportal.bizobjext.DevpPermissionUtils;
import kd.bos.newdevportal.app.my.DevportalModelTypes;
import kd.bos.newdevportal.app.my.MyAppUtils;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.newdevportal.bean.DynamicFormInfo;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

/**
 * Listens to tab, tree, search, hyperlink and grid events on one form; the only instance field is
 * rootNode, so everything else that must survive between requests is kept in the page cache.
 */
public class OriginalAppDetailPlugin extends AbstractTreeListPlugin implements ListboxClickListener,
        TreeNodeClickListener, HyperLinkClickListener, EntryGridBindDataListener, SearchEnterListener,
        TabSelectListener {
    // form id
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    /**
     * Entity holding form design metadata; it is queried in queryFormDesignMeta and used as the
     * data type when source pages are loaded from cache.
     */
    private static final String BOS_DEVPN_FORMMETA = "bos_devpn_formmeta";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos_devportal_plugin";
    /**
     * Entity storing per-user shortcuts (favourites), one record per bizapp, user and bizpage
     * triple.
     */
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String BOS_USER = "bos_user";
    // 左侧维护树
    private static final String TREEVIEW = "treeviewap";
    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String Key_Number = "number";
    private static final String NAME = "name";
    private static final String Key_SourcePage = "sourcepage";// 来源页面，用于显示来源页面编码
    private static final String Key_SourcePage_ID = "sourcepageid"; // 来源页面id，设计器打开用
    private static final String MODELTYPE = "modeltype";
    private static final String MODIFIER = "modifier";
    private static final String MODIFYDATE = "modifydate";
    private static final String FORMID = "formid";
    /**
     * Page cache key for the focused tree node id; ROOT_ID "0" stands for all units, and
     * queryFormDesignMeta then applies no unit filter.
     */
    private static final String CURRENT_NODE = "current_node";
    /**
     * Page cache key for the current page type code; tabSelected writes "0", "1", "2", "3" or "5"
     * to match the five tabs.
     */
    private static final String CURRENT_PAGETYPE = "current_pagetype";
    /**
     * The main grid's search text is cached so that a later tab switch applies the same filter.
     */
    private static final String CacheId_SearchText = "searchText";
    private static final String PAGETYPE = "pagetype";
    // btn
    private static final String BTN_OBJECT = "btn_object";
    private static final String BTN_PAGE = "btn_page";
    private static final String BTN_REPORT = "btn_report";
    private static final String BTN_PARAM = "btn_parameter";
    private static final String BTN_LAYOUT = "btn_layout";
    // tab
    private static final String KEY_TAB_OBJECT = "tabobject";
    private static final String KEY_TAB_DEVPAGE = "tabdevpage";
    private static final String KEY_TAB_PARAM = "tabparam";
    private static final String KEY_TAB_REPORT = "tabreport";
    private static final String KEY_TAB_LAYOUT = "tablayout";
    // 树search
    protected static final String Key_TreeSearch = "searchap";
    // tab
    private static final String KEY_TABAP = "tabap";
    // search
    private static final String Key_Search = "search";
    // 视图切换
    private static final String CARD_VIEW = "cardview";
    private static final String LIST_VIEW = "listview";
    // 快捷组件列
    private static final String COLLECT = "collect";
    private static final String CANCEL_COLLECT = "cancel_collect";
    /**
     * Row field holding 1 when the current user has the form as a shortcut and 0 otherwise; the
     * package-data listener reads it to choose which operation to show.
     */
    private static final String COLLECTED = "iscollected";
    private static final String BIZAPP = "bizapp";
    private static final String BIZPAGE = "bizpage";
    private static final String BIZAPPTYPE = "bizapptype";
    private static final String BIZAPP_PARENTID = "bizappparentid";
    private static final String ENTITYID = "entityid";
    private static final String BIZAPPID = "bizappid";
    private static final String ISV = "isv";
    /**
     * Id of the synthetic "all" tree node; it is passed as bizunitid when no unit is targeted.
     */
    private static final String ROOT_ID = "0";
    /**
     * Function packet number whose node id is cached under this key and under "bizUnitId" while
     * the tree is built.
     */
    protected static final String MainPage = "MainPage";
    protected static final String Key_Enable = "enable";
    private static final String ENABLE_STATUS = "enablestatus";

    /**
     * Replaced on every buildTreeNode call, tree search included, so later getTreeNode lookups run
     * against the tree as last built, filtered or not.
     */
    private TreeNode rootNode;

    @Override
    public void initialize() {
        super.initialize();
        Tab tabap = this.getView().getControl(KEY_TABAP);
        tabap.addTabSelectListener(this);
        TreeView treeView = getView().getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        Search search = getControl(Key_Search);
        search.addEnterListener(this);

        this.addClickListeners(new String[]{LIST_VIEW, CARD_VIEW}); // 视图切换
        Search treeSearch = getControl(Key_TreeSearch);
        treeSearch.addEnterListener(this);
        EntryGrid treeGrid = getView().getControl(TREEENTRYENTITY);
        treeGrid.addHyperClickListener(this);
        treeGrid.addDataBindListener(this);
        // Runs as each row's operation column is packaged and hides one of the two shortcut
        // actions. Example: a row with iscollected set hides "collect" and leaves
        // "cancel_collect", so only the action that applies to that row is offered.
        treeGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn && "operationcolumnap"
                    .equals(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> opItems = (List<OperationColItem>) pkEvent.getFormatValue();
                boolean iscollected = pkEvent.getRowData().getBoolean(COLLECTED);
                for (OperationColItem item : opItems) {
                    if (iscollected && COLLECT.equals(item.getOperationKey())) {
                        item.setVisible(false);
                    }
                    if (!iscollected && CANCEL_COLLECT.equals(item.getOperationKey())) {
                        item.setVisible(false);
                    }
                }
            }
        });
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Fixed business page id; it is checked only to decide whether the user may open this form
        // at all.
        String bizPageId = "47150e89000000ac";
        boolean isHasPermisson = DevpPermissionUtils.hasBizPageViewPermission(null, bizPageId);
        if (!isHasPermisson) {
            e.setCancelMessage(ResManager.loadKDString("请添加业务对象的查询权限。", "OriginalAppDetailPlugin_5",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            // Cancelling here stops the form from opening, and the user sees the message above.
            e.setCancel(true);
        }
    }

    /**
     * 加载树节点
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String bizAppId = (String) getView().getFormShowParameter().getCustomParam(BIZAPPID);
        // Clears the cached metadata of this app before getRootNode and appInfo load it from the
        // cache.
        AppMetaServiceHelper.cleanAppMetaCache(bizAppId);
        TreeNode root = getRootNode();
        TreeView treeView = getView().getControl(TREEVIEW);
        treeView.addNode(root);
        // Starts at the root so that the first search or tab switch lists forms of all units.
        getPageCache().put(CURRENT_NODE, ROOT_ID);
        // 加载应用信息
        appInfo();
        // 切换tab并加载列表
        String pageType = "0";
        // The page type defaults to "0" and is overwritten only when the caller passed a non-blank
        // "pageType" parameter.
        getPageCache().put(CURRENT_PAGETYPE, pageType);
        if (StringUtils.isNotBlank((String) getView().getFormShowParameter().getCustomParam("pageType"))) {
            pageType = (String) getView().getFormShowParameter().getCustomParam("pageType");// 当前pagetype
            getPageCache().put(CURRENT_PAGETYPE, pageType);
        }
        // A missing "isTabActive" parameter counts as false, so on creation the tab is activated
        // only when the caller asks for it.
        boolean isTabActive = getView().getFormShowParameter().getCustomParam("isTabActive") == null ? false
                : (Boolean) getView().getFormShowParameter().getCustomParam("isTabActive");

        loadAppDetail(isTabActive);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Calls loadAppDetail with true after every bind, so tab activation and target marking
        // happen here even when afterCreateNewData skipped them.
        loadAppDetail(true);
    }

    @Override
    public void search(SearchEnterEvent e) {
        // 根据左侧树节点和搜索框 加载
        Search search = (Search) e.getSource();
        // Two search boxes share this listener and are told apart by control key: "search" filters
        // the grid and "searchap" filters the tree.
        if (StringUtils.equals(Key_Search, search.getKey())) {
            String searchText = e.getText();
            // Cached before rendering so tabSelected can reapply the same text later.
            getPageCache().put(CacheId_SearchText, searchText);
            String currNodeId = getPageCache().get(CURRENT_NODE);
            String pageType = getPageCache().get(CURRENT_PAGETYPE);
            String bizAppId = (String) getView().getFormShowParameter().getCustomParam(BIZAPPID);
            renderEntryEntity(bizAppId, pageType, currNodeId, searchText);
        } else if (StringUtils.equals(Key_TreeSearch, search.getKey())) {
            // Rebuilds the tree keeping only packets whose text contains the input; a match whose
            // parent was filtered out is hung directly under the root.
            rootNode = buildTreeNode(e.getText());
            TreeView tree = getControl(TREEVIEW);
            tree.updateNode(rootNode);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only the card-view button reacts here, with a fixed notice; the list-view key falls
        // through to the default branch.
        switch (key) {
            case CARD_VIEW:
                getView().showConfirm(ResManager.loadKDString("功能开发中，敬请期待。", "OriginalAppDetailPlugin_6",
                        BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), MessageBoxOptions.OK);
                break;
            default:
                break;
        }
    }

    /**
     * 加载应用详情
     */
    private void loadAppDetail(boolean isTabActive) {
        // Defaults focus the root node with no target page; caller values override them only when
        // a "pageType" parameter is present.
        String bizunitid = ROOT_ID;
        String bizPageId = "";
        String pageType = "";
        if (StringUtils.isNotBlank((String) getView().getFormShowParameter().getCustomParam("pageType"))) {
            pageType = (String) getView().getFormShowParameter().getCustomParam("pageType");// 当前pagetype
            if (StringUtils
                    .isNotBlank((String) getView().getFormShowParameter().getCustomParam("bizunitid"))) {
                bizunitid = (String) getView().getFormShowParameter().getCustomParam("bizunitid");
            }
            if (StringUtils
                    .isNotBlank((String) getView().getFormShowParameter().getCustomParam("bizPageId"))) {
                bizPageId = (String) getView().getFormShowParameter().getCustomParam("bizPageId");
            }
        }
        TreeView treeView = getView().getControl(TREEVIEW);
        // rootNode is already set at this point, because getRootNode in afterCreateNewData (or an
        // earlier tree search) built it.
        TreeNode node = rootNode.getTreeNode(bizunitid, 10);
        treeView.focusNode(node);
        // tabActive sets the page-cache flag that makes tabSelected skip its reload;
        // markTargetPage then clicks the unit node and selects the target row among the grid rows
        // already loaded.
        if (isTabActive) {
            tabActive(pageType);
            // 标记目标树节点
            markTargetPage(bizunitid, bizPageId);
        }
    }

    /**
     * 构建树
     *
     * @return
     */
    private TreeNode getRootNode() {
        // Builds the tree once, lazily; buildTreeNode itself also assigns rootNode.
        if (rootNode == null) {
            rootNode = buildTreeNode(null);
        }
        return rootNode;
    }

    /**
     * Builds a fresh "all" root with the app's function packets under it, optionally keeping only
     * packets whose text contains searchText. Parents are wired by id after every node has been
     * collected, so the order of the packets does not affect nesting.
     */
    private TreeNode buildTreeNode(String searchText) {
        String bizAppId = (String) getView().getFormShowParameter().getCustomParam(BIZAPPID);
        TreeNode root = new TreeNode();
        root.setId(ROOT_ID);
        root.setText(ResManager.loadKDString("全部", "OriginalAppDetailPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        // Assigned before the app checks, so with no app id the field still holds a bare root with
        // no children.
        rootNode = root;
        // When the custom parameter is blank, falls back to a page cache entry under "bizappId";
        // if that is blank too, only the bare root is returned.
        if (StringUtils.isBlank(bizAppId)) {
            bizAppId = getPageCache().get("bizappId");
        }
        if (StringUtils.isBlank(bizAppId)) {
            return root;
        }
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizAppType = appMeta.getDevType();
        String bizAppParentId = appMeta.getParentId();
        // The app's dev type and parent id are cached for later requests of this form.
        getPageCache().put(BIZAPPTYPE, bizAppType);
        getPageCache().put(BIZAPP_PARENTID, bizAppParentId);
        List<AppFunctionPacketElement> appFunctions = new ArrayList<>(16);
        appFunctions.addAll(appMeta.getAppFunctionPackets());

        /* 排序 */
        appFunctions.sort(Comparator.comparing(AppFunctionPacketElement::getSeq));

        Map<String, TreeNode> allNodes = new LinkedHashMap<>(appFunctions.size());
        for (AppFunctionPacketElement function : appFunctions) {
            TreeNode node = new TreeNode();
            String nodeID = function.getId();
            node.setText(function.getName().getLocaleValue());
            node.setParentid(function.getParentId());
            node.setId(nodeID);
            // 业务单元id
            if (MainPage.equals(function.getNumber())) {
                getPageCache().put("bizUnitId", nodeID);
                getPageCache().put(MainPage, nodeID);
            }

            // 树搜索
            if (StringUtils.isNotBlank(searchText) && !StringUtils.contains(node.getText(), searchText)) {
                continue;
            }
            allNodes.put(nodeID, node);

        }
        // 构建树型结构
        for (Entry<String, TreeNode> entry : allNodes.entrySet()) {
            TreeNode node = entry.getValue();
            // No parent found either because the packet is top level or because its parent was
            // dropped by the search; in both cases the node goes under the root.
            TreeNode parentNode = allNodes.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            } else {
                root.addChild(node);
            }
        }
        return root;
    }

    /**
     * 部署状态
     */
    private void setDeployStatuStyle() {
        String bizappId = (String) getView().getFormShowParameter().getCustomParam(BIZAPPID);
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizappId, false);
        // Deploy status "2" shows the enabled marker and hides the disabled one; any other value,
        // null included, does the reverse.
        if ("2".equals(metadata.getAppElement().getDeployStatus())) {
            getView().setVisible(Boolean.TRUE, "deploystatusenable");
            getView().setVisible(Boolean.FALSE, "deploystatusdisable");
        } else {
            getView().setVisible(Boolean.FALSE, "deploystatusenable");
            getView().setVisible(Boolean.TRUE, "deploystatusdisable");
        }
    }

    /**
     * 树节点点击事件
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        // Remembered so that tab switches and searches stay within the clicked unit.
        getPageCache().put(CURRENT_NODE, nodeId);
        String pageType = getPageCache().get(CURRENT_PAGETYPE);
        String bizAppId = (String) getView().getFormShowParameter().getCustomParam(BIZAPPID);
        // The grid is queried with empty search text, but the cached search text is left as it is,
        // so the next tab switch filters by it again.
        renderEntryEntity(bizAppId, pageType, nodeId, "");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Read before the key is checked; it is null when the grid has no rows or no selected row,
        // and each branch below receives it unchanged.
        String formId = getSelectForm();
        // 获取按钮点击的key
        if (args.getSource() instanceof Donothing) {
            Donothing operate = (Donothing) args.getSource();
            String key = operate.getOperateKey();
            switch (key) {
                // Both keys share one handler, which decides between adding and removing the
                // shortcut by checking whether the shortcut already exists.
                case COLLECT:
                case CANCEL_COLLECT:
                    collectPage(formId);
                    break;
                case "showentity":
                    GotoDesignerUtils.gotoDesigner(PageType.EntityObject.getValue(), getView(), formId);
                    break;
                case "showpage":
                    GotoDesignerUtils.gotoDesigner(PageType.Page.getValue(), getView(), formId);
                    break;
                case "viewinherittree":
                    // Opens the inheritance view of the selected form.
                    ViewInheritTree(formId);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 查看页面继承树
     *
     * @param formId
     */
    private void ViewInheritTree(String formId) {
        FormShowParameter showInheritParameter = new FormShowParameter();
        // Modal, with a close callback id that closedCallBack matches before it handles the
        // returned data.
        showInheritParameter.getOpenStyle().setShowType(ShowType.Modal);
        showInheritParameter.setFormId("devpn_pageinheritview");
        showInheritParameter.setCustomParam("formId", formId);
        CloseCallBack inheritCallBack = new CloseCallBack(this, "viewPageInheritTree_close");
        showInheritParameter.setCloseCallBack(inheritCallBack);
        getView().showForm(showInheritParameter);
    }

    /**
     * 响应查看页面继承树弹窗
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Other callbacks pass through; only the inheritance view's callback with non-null return
        // data is handled.
        if (!"viewPageInheritTree_close".equals(e.getActionId())) {
            return;
        }
        if (e.getReturnData() == null) {
            return;
        }
        handleViewPageInheritTreeCallBack(e);
    }

    /**
     * 处理查看页面继承树弹窗返回数据
     *
     * @param e
     */
    private void handleViewPageInheritTreeCallBack(ClosedCallBackEvent e) {
        // The returned map is expected to hold "bizunitid", "bizappid" and "bizpageid" entries.
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        String bizUnitId = (String) returnData.get("bizunitid");
        String bizAppId = (String) returnData.get(BIZAPPID);
        String bizPageId = (String) returnData.get("bizpageid");
        String pageType = getPageCache().get(CURRENT_PAGETYPE);
        // Falls back to the entity-object type when no tab has stored a page type yet.
        if (StringUtils.isBlank(pageType)) {
            pageType = PageType.EntityObject.getValue();
        }
        // Opens the app detail for the unit, app and page returned by the modal.
        MyAppUtils.showAppDetail(getView(), bizAppId, bizUnitId, bizPageId, pageType);
    }

    private String getSelectForm() {
        // Returns the formid of the model's current row, not of selectRows, and only when the grid
        // has rows and at least one selected row; otherwise it returns null.
        int entryRowCount = getModel().getEntryRowCount(TREEENTRYENTITY);
        int rowIndex = getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);
        EntryGrid grid = getView().getControl(TREEENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        if (!((entryRowCount == 0) || (selectRows.length == 0))) {
            return (String) getModel().getValue(FORMID, rowIndex);
        }
        return null;
    }

    /**
     * Toggles the current user's shortcut for formId, then updates the current row's flag and
     * operation column to match.
     */
    private void collectPage(String formId) {
        Long userId = RequestContext.get().getCurrUserId();
        // 查询业务应用
        DynamicObject app = BizAppServiceHelp.getBizAppByFormID(formId);
        String appId = null;
        if (app != null) {
            appId = app.getString("id");
        }
        // 收藏还是取消收藏
        QFilter qFilter = new QFilter(BIZAPP, QCP.equals, appId);
        QFilter qFilter1 = new QFilter("user", QCP.equals, userId);
        QFilter qFilter2 = new QFilter(BIZPAGE, QCP.equals, formId);
        QFilter[] qFilters = {qFilter, qFilter1, qFilter2};
        int iscollected = 0;// 0：取消收藏
        // An existing (app, user, page) record means the shortcut is removed; a missing one means
        // it is created.
        boolean isCollect = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, qFilters);
        if (isCollect) {
            // 取消
            DynamicObject tempObj = QueryServiceHelper.queryOne(BOS_DEVPORTAL_SHORTCUT, "id", qFilters);
			String pkId = tempObj.getString("id");
            String[] pkIds = {pkId};
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
            DeleteServiceHelper.delete(entityType, pkIds);
        } else {
            // 收藏
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_SHORTCUT);
            object.set(BIZAPP, appId);
            object.set("user", userId);
            object.set(BIZPAGE, formId);
            DynamicObject[] collect = {object};
            SaveServiceHelper.save(collect);
            // iscollected ends as 1 after creating and stays 0 after deleting; the value is
            // written to the current row below.
            iscollected = 1;// 1：收藏
        }
        EntryGrid treeEntryGrid = getControl(TREEENTRYENTITY);
        // Lists the operation to hide: after collecting the "collect" action is hidden, after
        // cancelling the "cancel_collect" action.
        List<String> opeIds = new ArrayList<>();
        if (iscollected == 1) {
            // 如果是收藏, 操作为取消
            opeIds.add(COLLECT);
            this.getView().showSuccessNotification(ResManager.loadKDString("收藏成功。", "OriginalAppDetailPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        } else {
            // 如果是取消收藏
            opeIds.add(CANCEL_COLLECT);
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("取消收藏成功。", "OriginalAppDetailPlugin_8", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }
        // The current row is updated in place and refreshed, so the grid is not re-queried.
        int rowIndex = getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);
        getModel().setValue(COLLECTED, iscollected, rowIndex);
        treeEntryGrid.hideOperateItems("operationcolumnap", rowIndex, opeIds);
        getView().updateView(TREEENTRYENTITY, rowIndex);
    }

    /**
     * 渲染右侧表格分录
     */
    private void renderEntryEntity(String bizAppId, String pageType, String nodeId, String searchText) {
        // The model type is not filtered here, so every tab's count reflects the same unit and
        // search text.
        Map<String, DynamicFormInfo> metas = this.getData(bizAppId, nodeId, searchText);
        // 更新页签数量
        updateBoxInfo(metas);
        List<DynamicFormInfo> formLists = this.getPageList(pageType, nodeId, searchText);
        // With no matching forms the grid is emptied and the method returns before
        // showOperationCol; tabSelected calls it itself for that case.
        if (formLists == null || formLists.isEmpty()) {
            this.getModel().deleteEntryData(TREEENTRYENTITY);
            return;
        }
        // 获取modifier,sourcepage 先查询下缓存
        Set<Long> userIds = new HashSet<>(16);
        Set<String> parentIds = new HashSet<>(16);
        for (DynamicFormInfo info : formLists) {
            if (StringUtils.isNotBlank(info.getModifier())) {
                // Modifier ids are kept as strings and parsed to Long to match the user cache keys
                // used in renderRow.
                userIds.add(Long.parseLong(info.getModifier()));
            }
            if (StringUtils.isNotBlank(info.getSourcePage())) {
                parentIds.add(info.getSourcePage());
            }
        }
        DynamicObject row;
        MainEntityType userDt = EntityMetadataCache.getDataEntityType(BOS_USER);
        MainEntityType formDt = EntityMetadataCache.getDataEntityType(BOS_DEVPN_FORMMETA);
        Map<Object, DynamicObject> users = BusinessDataReader.loadFromCache(userIds.toArray(), userDt);
        Map<Object, DynamicObject> forms = BusinessDataReader.loadFromCache(parentIds.toArray(), formDt);
        getModel().deleteEntryData(TREEENTRYENTITY);
        int size = formLists.size();
        // Creates exactly one row per form; the loop below fills rows by index in the order
        // getPageList returned.
        getModel().batchCreateNewEntryRow(TREEENTRYENTITY, size);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        int index = 0;
        // Holds one style per row, for the enable-status cell, and is applied after the view
        // update.
        List<CellStyle> cellStyles = new ArrayList<>(size);
        for (DynamicFormInfo info : formLists) {
            row = entryEntity.get(index);
            renderRow(row, info, forms, users, index, cellStyles, pageType);
            index++;
        }
        // The grid is refreshed before the cell styles are set.
        this.getView().updateView(TREEENTRYENTITY);
        EntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
        entryGrid.setCellStyle(cellStyles);
        showOperationCol(pageType);
    }

    private void renderRow(DynamicObject row, DynamicFormInfo info, Map<Object, DynamicObject> forms,
            Map<Object, DynamicObject> users, int index, List<CellStyle> cellStyles, String pageType) {
        // Enable 0 colours the status cell grey; any other value colours it green.
        if (info.getEnable() == 0) {
            cellStyles.add(OriginalAppUtils.genStyle(ENABLE_STATUS, index, "#b2b2b2"));
        } else {
            cellStyles.add(OriginalAppUtils.genStyle(ENABLE_STATUS, index, "#2ab277"));
        }
        // pid 0 puts every row at the top level of the tree grid.
        row.set("pid", 0L);
        row.set(Key_Number, info.getNumber());
        row.set(NAME, info.getName());
        if (StringUtils.isNotBlank(info.getSourcePage())) {
            DynamicObject form = forms.get(info.getSourcePage());
            // Shows the source form's number when it is in the cache, otherwise null; the raw id
            // is kept separately so a hyperlink click can open that form.
            row.set(Key_SourcePage, form == null ? null : form.get(Key_Number));
            row.set(Key_SourcePage_ID, info.getSourcePage());
        }
        // The layout tab shows a fixed label in the model-type column instead of the stored model
        // type.
        if (((String) PageType.LayOut.getValue()).equals(pageType)) {
            row.set(MODELTYPE, ResManager.loadKDString("表单+列表", "OriginalAppDetailPlugin_9", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        } else {
            row.set(MODELTYPE, info.getModelType());
        }
        String modelType = info.getModelType();
        String terminal = "pc";
        // These four model types mark the row "mobile"; any other type stays "pc". Note that
        // getPageList uses a separate prefix rule for its client code.
        if ("MobileFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)
                || "MobUserGuideFormModel".equals(modelType) || "MobileListModel".equals(modelType)) {
            terminal = "mobile";
        }
        row.set("terminal", terminal);
        // A blank modifier leaves the cell null; otherwise the user object from the batch load is
        // set, or null if it is not cached.
        row.set(MODIFIER, StringUtils.isBlank(info.getModifier()) ? null : users.get(Long.parseLong(info.getModifier())));
        row.set(MODIFYDATE, info.getModifyDate());
        row.set(ENABLE_STATUS, info.getEnable());
        row.set(FORMID, info.getFormId());
        row.set(COLLECTED, info.getIsCollected());
        row.set(ISV, info.getIsv());
        row.set(PAGETYPE, pageType);
        row.set(ENTITYID, info.getEntityId());
    }

    /**
     * 获取当前页签数据
     *
     * @param pageType
     * @return
     */
    private List<DynamicFormInfo> getPageList(String pageType, String nodeId, String searchText) {
        List<QFilter> qFilters = new ArrayList<>(10);
        // 搜索过滤
        if (StringUtils.isNotBlank(searchText)) {
            // Wraps the text for a LIKE contains match. Example: "po" becomes "%po%" and is
            // applied to number OR name.
            String searchContent = String.format("%s%s%s", "%", searchText, "%");
            QFilter numberFilter = new QFilter(Key_Number, QCP.like, searchContent);
            numberFilter.or(new QFilter(NAME, QCP.like, searchContent));
            qFilters.add(numberFilter);
        }
        // 业务应用ID限定
        String bizappId = (String) getView().getFormShowParameter().getCustomParam(BIZAPPID);
        qFilters.add(new QFilter(BIZAPPID, QCP.equals, bizappId));
        // Limits the query to forms whose isv is either the fixed value or a single space; getData
        // uses the same filter.
        QFilter isvFilter = new QFilter(ISV, QCP.in, new String[]{"kingdee", " "});
        qFilters.add(isvFilter);
        // Fetches up to 100000 rows starting at 0, ordered by modify date.
        Map<String, DynamicFormInfo> metas = queryFormDesignMeta(0, 100000, qFilters, MODIFYDATE, nodeId);
        // 根据pageType过滤modelType
        if (metas == null || metas.isEmpty()) {
            return new ArrayList<>(1);
        }
        List<DynamicFormInfo> allForms = new ArrayList<>(metas.size());
        // A null page type is treated as the entity-object tab "0".
        if (pageType == null) {
            pageType = "0";
        }
        // 允许展示的模型类型
        List<String> enableModelTypes = DevportalModelTypes.getModelTypesByType(pageType);
        List<String> commonTypes = DevportalModelTypes.getModelTypesByType(PageType.Common.getValue());
        for (Entry<String, DynamicFormInfo> entry : metas.entrySet()) {
            DynamicFormInfo info = entry.getValue();
            String modelType = info.getModelType();
            // 过滤掉模型类型不匹配的
            if (!enableModelTypes.contains(
                    modelType) || (((String) PageType.EntityObject.getValue()).equals(pageType) && commonTypes
                    .contains(modelType) && !info.getFormId().equals(info.getEntityId())) || (PageType.Page.getValue()
                    .equals(pageType) && commonTypes.contains(modelType))) {
                continue;
            }
            String client = "0";
            // Model types starting with "Mobile" get client "1"; all others get "0".
            if (modelType.startsWith("Mobile")) {
                client = "1";
            }
            info.setClient(client);
            allForms.add(info);
        }
        return allForms;
    }

    private void updateBoxInfo(Map<String, DynamicFormInfo> metas) {
        // Each tab title becomes its text with the count filled in. Example: seven matching
        // objects give "业务对象(7)".
        Map<String, Integer> map = getCount(metas);
        Integer object = map.get(BTN_OBJECT);
        Integer page = map.get(BTN_PAGE);
        Integer report = map.get(BTN_REPORT);
        Integer param = map.get(BTN_PARAM);
        Integer layout = map.get(BTN_LAYOUT);
        updateTabName(KEY_TAB_OBJECT, ResManager.loadKDString("业务对象(%s)", "OriginalAppDetailPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{object}));
        updateTabName(KEY_TAB_DEVPAGE, ResManager.loadKDString("页面(%s)", "OriginalAppDetailPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{page}));
        updateTabName(KEY_TAB_REPORT, ResManager.loadKDString("报表(%s)", "OriginalAppDetailPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{report}));
        updateTabName(KEY_TAB_PARAM, ResManager.loadKDString("参数(%s)", "OriginalAppDetailPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{param}));
        updateTabName(KEY_TAB_LAYOUT, ResManager.loadKDString("布局(%s)", "OriginalAppDetailPlugin_10", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{layout}));
    }

    private void updateTabName(String key, String name) {
        // Only a zh_CN text is sent, so the retitled tab carries that single locale entry.
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> nameMap = new HashMap<>(1);
        nameMap.put("zh_CN", name);
        map.put("text", nameMap);
        getView().updateControlMetadata(key, map);
    }

    /**
     * Counts forms per tab using the same inclusion rules as getPageList. A model type listed
     * under several page types counts on each of those tabs, and every counter is 0 when metas is
     * null or empty.
     */
    private Map<String, Integer> getCount(Map<String, DynamicFormInfo> metas) {
        Integer objectCount = 0;
        Integer pageCount = 0;
        Integer report = 0;
        Integer parameter = 0;
        Integer layout = 0;
        Map<String, Integer> map = new HashMap<>(5);
        List<String> objectTypes = DevportalModelTypes.getModelTypesByType(PageType.EntityObject.getValue());
        List<String> pageTypes = DevportalModelTypes.getModelTypesByType(PageType.Page.getValue());
        List<String> reportTypes = DevportalModelTypes.getModelTypesByType(PageType.Report.getValue());
        List<String> paramTypes = DevportalModelTypes.getModelTypesByType(PageType.Parameter.getValue());
        List<String> commonTypes = DevportalModelTypes.getModelTypesByType(PageType.Common.getValue());
        List<String> layoutTypes = DevportalModelTypes.getModelTypesByType(PageType.LayOut.getValue());
        if (metas == null || metas.isEmpty()) {
            // 默认值
        } else {
            for (Entry<String, DynamicFormInfo> entry : metas.entrySet()) {
                DynamicFormInfo info = entry.getValue();
                String modelType = info.getModelType();
                if (objectTypes != null && objectTypes.contains(modelType)) {
                    // Mirrors the entity-tab rule in getPageList: a common type counts here only
                    // when formId equals entityId.
                    if (!commonTypes.contains(modelType) || info.getFormId().equals(info.getEntityId())) {
                        objectCount++;
                    }
                }
                if (pageTypes != null && pageTypes.contains(modelType) && !commonTypes.contains(modelType)) {
                    pageCount++;
                }
                if (reportTypes.contains(modelType)) {
                    report++;
                }
                if (paramTypes.contains(modelType)) {
                    parameter++;
                }
                if (layoutTypes.contains(modelType)) {
                    layout++;
                }
            }
        }
        map.put(BTN_OBJECT, objectCount);
        map.put(BTN_PAGE, pageCount);
        map.put(BTN_REPORT, report);
        map.put(BTN_PARAM, parameter);
        map.put(BTN_LAYOUT, layout);
        return map;
    }

    /**
     * 根据pagetype映射tab
     *
     * @param pageType
     * @return
     */
    private String pageTypeToTab(String pageType) {
        // Maps a page type code to its tab button key; codes other than "0", "1", "2", "3" and "5"
        // map to the object button.
        String tab = BTN_OBJECT;
        switch (pageType) {
            case "0":
                tab = BTN_OBJECT;
                break;
            case "1":
                tab = BTN_PAGE;
                break;
            case "2":
                tab = BTN_REPORT;
                break;
            case "3":
                tab = BTN_PARAM;
                break;
            case "5":
                tab = BTN_LAYOUT;
                break;
            default:
                break;
        }
        return tab;
    }

    // 获取全部数据
    private Map<String, DynamicFormInfo> getData(String bizappId, String bizunitId, String searchText) {
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter(BIZAPPID, QCP.equals, bizappId));
        filters.add(new QFilter(ISV, QCP.in, new String[]{"kingdee", " "}));
        if (StringUtils.isNotBlank(searchText)) {
            String searchContent = String.format("%s%s%s", "%", searchText, "%");
            QFilter numberFilter = new QFilter(Key_Number, QCP.like, searchContent);
            numberFilter.or(new QFilter(NAME, QCP.like, searchContent));
            filters.add(numberFilter);
        }
        return queryFormDesignMeta(0, 100000, filters, MODIFYDATE, bizunitId);
    }

    /**
     * 业务单元，获取业务单元下所有设计元
     */
    private static Map<String, DynamicFormInfo> queryFormDesignMeta(int start, int limit, List<QFilter> qFilters,
            String orderBy, String nodeId) {
        QFilter[] unitRelFormFilters = null;
        if (StringUtils.isBlank(nodeId)) {
            nodeId = "0";
        }
        // For a specific unit the relation query is narrowed to that unit; for the root it stays
        // unfiltered.
        if (!"0".equals(nodeId)) {
            QFilter unitRelFormFilter = new QFilter("bizunit", "=", nodeId);
            unitRelFormFilters = new QFilter[]{unitRelFormFilter};
        }

        String unitrelformFields = BIZAPP + ",bizunit,form";

        // 修改人取modifierid
        String formFields = "id," + Key_Number + ",modeltype,parentid,masterid,bizappid,bizappid.bizcloud," +
                "modifierid," + MODIFYDATE + "," + NAME + ",basedatafield," + Key_Enable + ",type,isv";
        ORM orm = ORM.create();
        Map<String, DynamicFormInfo> map = new LinkedHashMap<>(10);
        // Each row's modify date string is parsed with this pattern below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:sss");
        long userId = RequestContext.get().getCurrUserId();
        // Shortcuts are filtered by user only and later matched on page, so a shortcut for the
        // same page counts no matter which app it names.
        QFilter shortcutFilter = new QFilter("user", "=", userId);
        QFilter[] shortcutFilters = {shortcutFilter};
        String shortcutFields = BIZAPP + "," + BIZPAGE;
        try (DataSet formMetaDataSet = orm.queryDataSet(BOS_DEVPN_FORMMETA, BOS_DEVPN_FORMMETA, formFields,
                qFilters.toArray(new QFilter[qFilters.size()]), orderBy, start, limit);
                DataSet unitRelFormDataSet = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
                        "bos_devportal_unitrelform", unitrelformFields, unitRelFormFilters, "form asc");
                DataSet shortcutDataSet = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_SHORTCUT,
                        BOS_DEVPORTAL_SHORTCUT, shortcutFields, shortcutFilters, "bizpage asc")) {
            Map<String, Object> unitRelWhereParam = new HashMap<>();
            unitRelWhereParam.put("bizunitVal", nodeId);
            // Left-joins forms to unit links on form id, keeps rows for nodeId (or every row for
            // the root, including forms with no unit), then left-joins the shortcuts on page and
            // re-sorts by orderBy.
            try (DataSet result = formMetaDataSet.join(unitRelFormDataSet, JoinType.LEFT).on("id", "form").select(
                            new String[]{"id", Key_Number, "modeltype", "parentid", "masterid", "bizappid", "bizappid.bizcloud",
                                    "modifierid", "modifydate", "name", "basedatafield", Key_Enable, "type", "isv"},
                            new String[]{"bizunit", "form"})
                    .finish().where("0".equals(nodeId) ? "1=1" : "bizunit = bizunitVal", unitRelWhereParam)
                    .join(shortcutDataSet, JoinType.LEFT).on("form", BIZPAGE).select(
                            new String[]{"id", Key_Number, "bizunit", "modeltype", "parentid", "masterid", "bizappid",
                                    "bizappid.bizcloud", "modifierid", "modifydate", "name", BIZAPP, "basedatafield",
                                    Key_Enable, "type", "isv"}, new String[]{BIZPAGE}).finish().orderBy(new String[]{orderBy});) {
                // Several joined rows for one form (several units, or several shortcut records)
                // collapse into a single map entry: the last row wins, and the position stays
                // where the form first appeared.
                result.forEach(rs -> {
                    String id = rs.getString("id");
                    String number = rs.getString(Key_Number);
                    String modelType = rs.getString(MODELTYPE);
                    String parentId = rs.getString("parentid");
                    rs.getString("masterid");
                    String bizappId = rs.getString(BIZAPPID);
                    String modifierId = rs.getString("modifierid");
                    String modifyDateStr = rs.getString(MODIFYDATE);
                    String entityId = rs.getString("basedatafield");
                    Date modifyDate = new Date();
                    try {
                        // If parsing fails, the stack trace is printed and the current time is
                        // kept as the modify date.
                        modifyDate = sdf.parse(modifyDateStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int isCollection = 0; // 0：取消收藏
                    // A shortcut match fills both bizapp and bizpage; with no match the left join
                    // leaves them null and the flag stays 0.
                    if (rs.getString(BIZAPP) != null && rs.getString(BIZPAGE) != null) {
                        isCollection = 1;// 1：收藏
                    }
                    String name = rs.getString(NAME);
                    String bizCloudId = rs.getString("bizappid.bizcloud");
                    String bizUnitId = rs.getString("bizunit");
                    String typeStr = rs.getString("type");
                    String enableStr = rs.getString(Key_Enable);
                    String isv = rs.getString("isv");
                    // A blank enable or type string becomes 0.
                    int enable = ((!StringUtils.isBlank(enableStr)) ? Integer.parseInt(enableStr) : 0);
                    int type = ((!StringUtils.isBlank(typeStr)) ? Integer.parseInt(typeStr) : 0);
                    DynamicFormInfo info = new DynamicFormInfo(number, name, modelType, bizappId, modifierId,
                            modifyDate);
                    info.setFormId(id);
                    info.setBizCloud(bizCloudId);
                    info.setSourcePage(parentId);
                    info.setBizUnitId(bizUnitId);
                    info.setIsCollected(isCollection);
                    info.setEntityId(entityId);
                    info.setEnable(enable);
                    info.setType(type);
                    info.setIsv(isv);
                    map.put(id, info);
                });
            }
        }
        return map;
    }

    /**
     * 加载应用信息
     */
    private void appInfo() {

        String bizAppId = (String) getView().getFormShowParameter().getCustomParam(BIZAPPID);
        // Without an app id the header is left as it is.
        if (StringUtils.isBlank(bizAppId)) {
            return;
        }
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
        String domainUrl = UrlService.getDomainContextUrl();
        String image = bizApp.getString("image");
        if (StringUtils.isNotBlank(image)) {
            // A leading slash is added so the domain context URL and the relative image path join
            // cleanly.
            if (!image.startsWith("/")) {
                image = "/" + image;
            }
        }
        IImage imageLabel = getControl("imageap");
        imageLabel.setUrl(domainUrl + image);
        DynamicObject cloud = (DynamicObject) bizApp.get("bizcloud");
        String cloudName = cloud == null ? "" : cloud.getString("name");

        // Reads the deploy status from app metadata, which is reloaded from the cache by id.
        setDeployStatuStyle();
        // 数据库路由名称
        String dbRoute = bizApp.getString("dbroute");
        // The route's instance number is looked up, and when it is blank the route value itself is
        // used.
        JSONObject instance = DevportalUtil.getDbInstanceInfo(dbRoute);
        String dbRouteKey = (String) instance.get("number");
        if (StringUtils.isBlank(dbRouteKey)) {
            dbRouteKey = dbRoute;
        }
        // The header label shows the app's name.
        setLabelText("namelabelap", bizApp.getString("name"));
    }

    /**
     * 设置Label
     *
     * @param key
     * @param text
     */
    private void setLabelText(String key, String text) {
        Label label = getControl(key);
        label.setText(text);
    }

    /**
     * 获取数据库路由名称
     *
     * @param dbRoute
     */
    private String getRouteName(String dbRoute) {
        JSONArray dbInstanceList = DevportalUtil.getDbInstanceList();
        for (Object route : dbInstanceList) {
            JSONObject db = (JSONObject) route;
            String dbNumber = db.getString("number");
            if (dbRoute.equalsIgnoreCase(dbNumber)) {
                return db.getString("name");
            }
        }
        return dbRoute;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 打开设计器
        String pageType = getPageCache().get(CURRENT_PAGETYPE);
        if (StringUtils.isBlank(pageType)) {
            pageType = PageType.EntityObject.getValue();
        }
        String formId = null;
        // A click in the source page column opens the parent form through its hidden id field.
        if (Key_SourcePage.equals(evt.getFieldName())) {
            // 读取来源页面的id字段
            formId = (String) getModel().getValue(Key_SourcePage_ID, evt.getRowIndex());
        } else {
            // For other columns, the formid at the model's current row is tried first, and the
            // clicked row's formid is used only when that value is null.
            formId = (String) getModel().getValue(FORMID);
            // 查询当前分录表单id
            String row_formId = (String) getModel().getValue(FORMID, evt.getRowIndex());
            formId = formId != null ? formId : row_formId;
        }
        GotoDesignerUtils.gotoDesigner(pageType, getView(), formId);
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {

    }

    /**
     * 页签切换事件
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // tabActive sets this flag; it is removed on the first tab event after that, so a
        // server-driven activation does not re-query the grid.
        String activerByServer = getPageCache().get("activerByServer");
        if (StringUtils.isNotBlank(activerByServer) && "true".equals(activerByServer)) {
            getPageCache().remove("activerByServer");
            //不走主流程
            return;
        }
        // Tab key to page type code; an unknown key keeps "0".
        String pageType = "0";// 默认业务对象
        switch (evt.getTabKey()) {
            case KEY_TAB_OBJECT:
                pageType = "0";
                break;
            case KEY_TAB_DEVPAGE:
                pageType = "1";
                break;
            case KEY_TAB_REPORT:
                pageType = "2";
                break;
            case KEY_TAB_PARAM:
                pageType = "3";
                break;
            case KEY_TAB_LAYOUT:
                pageType = "5";
                break;
            default:
                break;
        }
        String nodeId = getPageCache().get(CURRENT_NODE);
        // When no node has been cached yet, the tree's focused node is used instead.
        if (StringUtils.isBlank(nodeId)) {
            TreeView treeView = getControl(TREEVIEW);
            nodeId = treeView.getTreeState().getFocusNodeId();
        }
        getPageCache().put(CURRENT_PAGETYPE, pageType);
        String bizAppId = (String) getView().getFormShowParameter().getCustomParam(BIZAPPID);
        // 获取搜索框的值
        String searchText = getPageCache().get(CacheId_SearchText);
        renderEntryEntity(bizAppId, pageType, nodeId, searchText);
        // Called again here because renderEntryEntity returns before showOperationCol when the
        // list is empty.
        showOperationCol(pageType);
    }

    /**
     * 表格分录显示特定列
     */
    private void showOperationCol(String pageType) {
        // Sets the grid's column visibility and headers for the page type.
        EntryGrid entryGrid = this.getView().getControl(TREEENTRYENTITY);
        // The second operation column is visible only on the entity-object tab.
        if (((String) PageType.EntityObject.getValue()).equals(pageType)) {
            entryGrid.setColumnProperty("operationcolumnap1", "vi", Boolean.TRUE);
        } else {
            entryGrid.setColumnProperty("operationcolumnap1", "vi", Boolean.FALSE);
        }
        // Object captions are the default and remain for "0" and for unknown codes.
        String numberCaption = ResManager.loadKDString("对象编码", "OriginalAppDetailPlugin_11", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        String nameCaption = ResManager.loadKDString("对象名称", "OriginalAppDetailPlugin_12", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        switch (pageType) {
            case "0":
                break;
            case "1":
                numberCaption = ResManager.loadKDString("页面编码", "OriginalAppDetailPlugin_13", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                nameCaption = ResManager.loadKDString("页面名称", "OriginalAppDetailPlugin_14", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "2":
                numberCaption = ResManager.loadKDString("报表编码", "OriginalAppDetailPlugin_15", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                nameCaption = ResManager.loadKDString("报表名称", "OriginalAppDetailPlugin_16", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "3":
                numberCaption = ResManager.loadKDString("参数编码", "OriginalAppDetailPlugin_17", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                nameCaption = ResManager.loadKDString("参数名称", "OriginalAppDetailPlugin_18", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "5":
                numberCaption = ResManager.loadKDString("布局编码", "OriginalAppDetailPlugin_19", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                nameCaption = ResManager.loadKDString("布局名称", "OriginalAppDetailPlugin_20", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            default:
                break;
        }
        entryGrid.setColumnProperty(Key_Number, "header", numberCaption);
        entryGrid.setColumnProperty(NAME, "header", nameCaption);
    }

    /**
     * Clicks and focuses the target unit node under the root, then selects the row whose formid
     * equals bizPageId among the rows currently in the grid.
     */
    protected void markTargetPage(String bizUnitId, String bizPageId) {
        if (StringUtils.isNotBlank(bizUnitId)) {
            TreeView tView = getControl(TREEVIEW);
            tView.treeNodeClick(ROOT_ID, bizUnitId);
            TreeNode node = getRootNode().getTreeNode(bizUnitId, 10);
            tView.focusNode(node);
        }
        if (StringUtils.isNotBlank(bizPageId)) {
            TreeEntryGrid grid = getControl(TREEENTRYENTITY);
            int rowIndex = findRowById(bizPageId);
            // If no row has that id, -1 is passed to selectRows.
            grid.selectRows(rowIndex);
        }
    }

    /**
     * 根据formid or pageid 都可以
     *
     * @param formId
     * @return
     */
    private int findRowById(String formId) {
        // Linear scan that returns the first row whose formid matches, or -1; a null formId throws
        // on equals.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject info = entryEntity.get(i);
            if (formId.equals(info.getString(FORMID))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 页签激活
     *
     * @param pageType
     */
    private void tabActive(String pageType) {
        // 业务对象页签
        if (StringUtils.isBlank(pageType)) {
            pageType = PageType.EntityObject.getValue();
        }
        String tabKey = KEY_TAB_OBJECT;
        switch (pageType) {
            case "0":
                tabKey = KEY_TAB_OBJECT;
                break;
            case "1":
                tabKey = KEY_TAB_DEVPAGE;
                break;
            case "2":
                tabKey = KEY_TAB_REPORT;
                break;
            case "3":
                tabKey = KEY_TAB_PARAM;
                break;
            case "5":
                tabKey = KEY_TAB_LAYOUT;
                break;
            default:
                break;
        }
        // The flag is set before activeTab so that tabSelected, when it runs for this activation,
        // returns early instead of reloading.
        getPageCache().put("activerByServer", "true");
        Tab tabap = this.getView().getControl(KEY_TABAP);
        tabap.activeTab(tabKey);
    }

}
