/*
 * Drives a developer-portal form that lists one application's pages. A left tree of function
 * groups is built from the app metadata, and a right tree grid is filled by querying form metadata
 * joined with unit relations and the current user's shortcuts. Extension pages are nested under
 * their master page, and tab captions show per-category counts. The page cache holds the selected
 * page-type code ("0", "1", "2", "3" or "5"), the current tree node, the search text and an
 * activerByServer flag, and every handler reads these. initialize registers the listeners first;
 * afterCreateNewData then builds the tree, and afterBindData activates the tab and selects the
 * target unit and page.
 */
package kd.bos.newdevportal.app.my;

import kd.bos.devportal.bizobjext.PageType;
import kd.bos.devportal.bizobjext.DevpPermissionUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.isv.ISVService;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.newdevportal.bean.DynamicFormInfo;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Handles five kinds of event: listbox and tab switches change the page type, tree clicks change
 * the group, searches filter the tree or the grid, and hyperlinks open designers. Each path ends
 * in renderTreeEntity, which rebuilds the grid from scratch.
 */
public class AppPageListPlugin extends AbstractTreeListPlugin
        implements ListboxClickListener, TreeNodeClickListener, TabSelectListener, HyperLinkClickListener, SearchEnterListener {

    private static final Log log = LogFactory.getLog(AppPageListPlugin.class);

    /**
     * Listbox item ids, also used as the keys of the per-category count map that getCount returns
     * and updateTabCount reads.
     */
    private static final String KEY_BTN_OBJECT = "btnobject";
    private static final String KEY_BTN_DEVPAGE = "btndevpage";
    private static final String KEY_BTN_PARAM = "btnparam";
    private static final String KEY_BTN_REPORT = "btnreport";
    private static final String KEY_BTN_LAYOUT = "btnlayout";

    /**
     * Tab keys of the tab container; tabSelected maps each one to a page-type code and tabActive
     * maps the codes back.
     */
    private static final String KEY_TAB_OBJECT = "tabobject";
    private static final String KEY_TAB_DEVPAGE = "tabdevpage";
    private static final String KEY_TAB_PARAM = "tabparam";
    private static final String KEY_TAB_LAYOUT = "tablayout";
    private static final String KEY_TAB_REPORT = "tabreport";

    private static final String KEY_TABAP = "tabap";
    /**
     * Operation column keys whose items the package-data listener hides or locks per row.
     */
    private static final String KEY_OPERATION_GIT = "gitoperation";
    private static final String KEY_OPERATION_SVN = "svnoperation";
    private static final String KEY_OPERATION_MORE = "moreoperation";
    private static final String KEY_BTNMY = "my";
    private static final String KEY_BTNORIGIN = "origin";
    /**
     * Resource project name passed to every ResManager.loadKDString call in this plugin.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String KEY_ISV = "isv";
    private static final String KEY_BIZAPP = "bizappid";
    protected static final String Key_TreeView = "treeviewap";
    /**
     * Page-cache key of the selected group node id, written by treeNodeClick and read by search,
     * tab switching and refresh.
     */
    private static final String CacheId_CurrNode = "currnode";

    /**
     * Page-cache key of the current page-type code; when it is blank, readers fall back to the
     * entity-object value.
     */
    protected static final String CacheId_PageType = "currpagetype";

    /**
     * Page-cache key of the grid search text; tabSelected reads the same "searchText" key as a
     * literal.
     */
    private static final String CacheId_SearchText = "searchText";

    protected static final String KEY_PageType = "pageType";

    protected static final String Key_TreeEntryEntity = "treeentryentity";

    /**
     * Row primary key column; its value becomes the "pid" of child rows, which is what nests rows
     * in the tree grid.
     */
    protected static final String Key_ID = "id";

    protected static final String Key_FORMID = "formid";
    private static final String Key_Number = "number";
    private static final String Key_Name = "name";

    private static final String Key_ModelType = "modeltype";

    private static final String Key_Client = "client";

    private static final String Key_SourcePage = "sourcepage";
    private static final String Key_SourcePage_ID = "sourcepageid";

    private static final String Key_BizApp = "bizapp";

    private static final String Key_Function = "function";

    private static final String Key_BizCloud = "bizCloud";

    private static final String Key_Modifier = "modifier";

    private static final String Key_ModifyDate = "modifydate";

    private static final String Key_BizUnitId = "bizunitid";
    /**
     * Column holding the page's entity id (the basedatafield value); comparing it with formid
     * tells whether a layout is the default one.
     */
    private static final String Key_ENTRYID = "entityid";

    private static final String Key_PARENTENTRYID = "FParentEntryID";

    private static final String Key_isv = "isv";
    /**
     * A non-blank master id marks a row as an extension of another page.
     */
    private static final String Key_MasterId = "masterid";

    private static final String KINGDEE = "kingdee";

    private static final String ENTITY_ID_KEY = "entityId";

    /**
     * Page-cache keys that buildTreeNodes fills from the loaded app metadata.
     */
    protected static final String KEY_BIZAPPTYPE = "bizapptype";
    protected static final String BIZAPPPARENTID = "bizappparentid";

    /**
     * Row flag, 1 when a shortcut row for the current user matched the page in
     * queryFormDesignMeta.
     */
    protected static final String Key_IsCollected = "iscollected";

    protected static final String Key_Enable = "enablestatus";

    /**
     * Operation item keys of the enable and disable toggles in the "more" column; only one of the
     * two is left visible.
     */
    protected static final String KEY_OpEabled = "enabled";

    protected static final String KEY_OpDisEabled = "disenabled";

    private static final String Key_Type = "type";

    /**
     * Function-packet number treated as the home group; buildTreeNodes caches its node id.
     */
    protected static final String Key_MainPage = "MainPage";

    /**
     * Id of the synthetic "all" root node; with this id queryFormDesignMeta applies no group
     * filter.
     */
    protected static final String Key_root_Id = "0";

    protected static final String Key_Search = "search";
    protected static final String Key_TreeSearch = "searchap";

    private static final String EntityId_Form = "bos_devpn_formmeta";

    private static final String EntityId_App = "bos_devportal_bizapp";

    private static final String EntityId_Cloud = "bos_devportal_bizcloud";

    private static final String EntityId_User = "bos_user";

    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";

    protected static final String Key_BtnNew = "btnnew";

    protected static final String Key_BtnExport = "btnexport";

    protected static final String Key_BtnImport = "btnimport";

    protected static final String Key_BtnDel = "btndelete";

    protected static final String Key_BtnInherit = "btninherit";

    protected static final String Key_BtnExtend = "btnextend";

    protected static final String Key_BtnCodeManage = "btncodemanage";

    /**
     * Grey colour for the enable-status cell of disabled rows and green for enabled ones, applied
     * through genStyle.
     */
    private static final String Key_Color_DisEnable = "#b2b2b2";

    private static final String Key_Color_Enable = "#2ab277";

    protected static final String Key_KINGDEE = "kingdee";


    /**
     * Lazily built group tree, filled by getRootNode and replaced by a tree search;
     * refreshTreeNode and loadAppDetail do not write it.
     */
    private TreeNode rootNode = null;

    private static final String Key_NODATA = "nodatapanel";

    protected static final String Key_BTN_NEWGUIDE = "newguide";

    protected static final String Key_BTN_EXTENDGUIDE = "extendguide";

    private static final String Key_LABLE1 = "labelap1";

    private static final String Key_LABLE2 = "labelap2";

    private static final String Key_LABLE323 = "labelap323";

    /**
     * Page-cache key read by setNodataGuide; a value of "2" switches the empty-state text to the
     * extension-app wording.
     */
    protected static final String DEVTYPE = "devtype";

    private static final String Key_PANEL_TIPS="flexpaneltips";

    private static final String Key_PANEL_MYAPP_TIPS="myapppanel";
    private static final String Key_PANEL_NODATA_TIPS="flexpanelnodatatips";
    //*****************卡片的页面编码************************//
    private static final String CARD_VIEW="cardview";
    //*****************列表的页面编码************************//
    private static final String LIST_VIEW="listview";
    /**
     * Hooks every control this plugin listens to. The package-data listener runs as each grid cell
     * is packaged, so row-dependent visibility and locking of operation items is decided per row,
     * without a separate pass after loading.
     */
    @Override
    public void initialize() {
        Tab tabap = this.getView().getControl(KEY_TABAP);
        tabap.addTabSelectListener(this);

        Search search = this.getControl(Key_Search);
        search.addEnterListener(this);

        Search treeSearch = this.getControl(Key_TreeSearch);
        treeSearch.addEnterListener(this);

        // Both view switches report to click, but only the card view has a handler.
        addClickListeners(new String[]{LIST_VIEW,CARD_VIEW});

        TreeView tView = this.getControl(Key_TreeView);
        tView.addTreeNodeClickListener(this);

        TreeEntryGrid treeGrid = getView().getControl(Key_TreeEntryEntity);
        treeGrid.addHyperClickListener(this);

        // Row properties are read only after containsProperty checks, so a missing column leaves
        // the defaults: null ids, not an extension, and enabled.
        treeGrid.addPackageDataListener(pkEvent -> {
            String formId = null;
            String entityId = null;
            Boolean isDefaultLayout = false;
            String pageType = null;
            Boolean isExt = false;
            Boolean enabled = true;
            String masterId = null;
            String parentId = null;
            if (pkEvent.getRowData().containsProperty(Key_FORMID)) {
                formId = pkEvent.getRowData().getString(Key_FORMID);
            }
            if (pkEvent.getRowData().containsProperty(Key_ENTRYID)) {
                entityId = pkEvent.getRowData().getString(Key_ENTRYID);
            }
            if (pkEvent.getRowData().containsProperty("pagetype")) {
                pageType = pkEvent.getRowData().getString("pagetype");
            }
            // Any non-blank master id makes the row an extension, which later decides whether the
            // enable/disable toggle is shown.
            if (pkEvent.getRowData().containsProperty(Key_MasterId)
                    && StringUtils.isNotBlank(pkEvent.getRowData().getString(Key_MasterId))) {
                isExt = true;
            }
            if (pkEvent.getRowData().containsProperty(Key_Enable)) {
                enabled = pkEvent.getRowData().getBoolean(Key_Enable);
            }
            if (pkEvent.getRowData().containsProperty(Key_MasterId)) {
                masterId = pkEvent.getRowData().getString(Key_MasterId);
            }
            if (pkEvent.getRowData().containsProperty(Key_SourcePage_ID)) {
                parentId = pkEvent.getRowData().getString(Key_SourcePage_ID);
            }
            // 判断是否为默认布局
            if (formId != null && formId.equalsIgnoreCase(entityId)) {
                // The match ignores case, so a formid "Ab1" with entity id "AB1" counts as the
                // default layout.
                isDefaultLayout = true;
            }
            // Only operation columns are adjusted; other cells pass through unchanged.
            if (pkEvent.getSource() instanceof OperationColumn) {
                String operationKey = ((OperationColumn) pkEvent.getSource()).getKey();
                // 收藏状态相关
                if ("operationcolumnap1".equals(operationKey)) {
                    List<OperationColItem> opItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    // Only one of collect and cancel-collect stays visible, chosen by the row's
                    // collected flag.
                    boolean iscollected = pkEvent.getRowData().getBoolean(Key_IsCollected);
                    for (OperationColItem item : opItems) {
                        // 收藏选项，需要隐藏
                        if (iscollected && "collection".equals(item.getOperationKey())) {
                            item.setVisible(false);
                        }
                        if (!iscollected && "cancel_collection".equals(item.getOperationKey())) {
                            item.setVisible(false);
                        }
                    }
                }
                // 处理对象列表操作栏
                else if ("operationcolumnap".equals(operationKey)) {
                    List<OperationColItem> opItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    // Rows whose type field equals 2 lose the inherit action; other type values
                    // keep it.
                    int type = pkEvent.getRowData().getInt(Key_Type);
                    for (OperationColItem item : opItems) {
                        if (type == 2 && "inherit".equals(item.getOperationKey())) {
                            item.setVisible(false);
                        }
                    }
                }
                // 代码管理等操作列，默认布局锁定不可操作
                else if (KEY_OPERATION_GIT.equals(operationKey) || KEY_OPERATION_SVN.equals(operationKey) || "operationcolumnap3".equals(operationKey)) {
                    // Locking applies only on the layout tab and only to the default layout, whose
                    // form id equals its entity id.
                    if (PageType.LayOut.getValue().equals(pageType)) {
                        List<OperationColItem> opItems = (List<OperationColItem>) pkEvent.getFormatValue();
                        for (OperationColItem item : opItems) {
                            if (isDefaultLayout) {
                                item.setLocked(true);
                            }
                        }
                    }
                }
                // 处理更多操作列的启用/禁用开关
                else if (KEY_OPERATION_MORE.equals(operationKey)) {
                    List<OperationColItem> opItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    for (OperationColItem item : opItems) {
                        // Extension rows keep just the toggle that flips the current state: an
                        // enabled row hides "enabled" and shows "disenabled", and a disabled row
                        // does the reverse.
                        if (isExt) {
                            if (enabled && KEY_OpEabled.equals(item.getOperationKey())) {
                                item.setVisible(false);
                            }
                            if (!enabled && KEY_OpDisEabled.equals(item.getOperationKey())) {
                                item.setVisible(false);
                            }
                        }
                        // 不是扩展页面隐藏启用/禁用开关
                        else {
                            if (KEY_OpDisEabled.equals(item.getOperationKey())
                                    || KEY_OpEabled.equals(item.getOperationKey())) {
                                item.setVisible(false);
                            }
                        }
                        // On the layout tab the default layout has every item locked except
                        // preview and more.
                        if (PageType.LayOut.getValue().equals(pageType) && isDefaultLayout) {
                            String key = item.getOperationKey();
                            if (!key.equals("preview") && !key.equals("more")) {
                                item.setLocked(true);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Cancels opening the form with a message asking for view permission on business objects when
     * the permission check for the fixed item id fails.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        boolean isHasPermisson = DevpPermissionUtils.hasBizPageViewPermission(null, "47150e89000000ac");
        if (!isHasPermisson) {
            e.setCancelMessage(ResManager.loadKDString("请添加业务对象的查询权限。", "AppPageListPlugin_22"
                    , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            e.setCancel(true);
        }
    }


    /**
     * The first build passes refresh=false, so the root node is added to the tree and the page
     * type and unit come from the show parameters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.loadAppDetail(false);
    }

    /**
     * The page type defaults to "0" and is cached only when passed as a parameter. tabActive sets
     * the activerByServer flag, so the tab event it raises does not reload the grid again.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置当前页面类型
        String pageType = "0";
        if (StringUtils.isNotBlank(this.getView().getFormShowParameter().getCustomParam(KEY_PageType))) {
            pageType = this.getView().getFormShowParameter().getCustomParam(KEY_PageType);
            this.getPageCache().put(CacheId_PageType, pageType);
        }
        tabActive(pageType);
        this.changeOperation(pageType);
        this.markTargetPage(getBizUnitId(false),getBizPageId());
    }

    /**
     * The card view shows a "feature in development" confirm; every other key, list view included,
     * does nothing here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case CARD_VIEW:
                getView().showConfirm(ResManager.loadKDString("功能开发中，敬请期待。", "AppPageListPlugin_23"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),MessageBoxOptions.OK);
                break;
            default:
                break;
        }
    }


    /**
     * refresh=true updates the existing tree node and takes the page type and unit from the page
     * cache; refresh=false adds the node and takes them from the show parameters. The tab, the
     * columns and the selection are synced only on refresh or when the isTabActive parameter is
     * true.
     */
    protected void loadAppDetail(boolean refresh) {
        TreeNode rootNode = this.buildTreeNodes(null);
        TreeView tView = this.getControl(Key_TreeView);
        if (refresh) {
            tView.updateNode(rootNode);
        } else {
            tView.addNode(rootNode);
        }
        String pageType = "0";
        if (refresh) {
            if (this.getPageCache().get(CacheId_PageType) != null) {
                pageType = this.getPageCache().get(CacheId_PageType);
            }
        } else {
            if (StringUtils.isNotBlank(this.getView().getFormShowParameter().getCustomParam(KEY_PageType))) {
                pageType = this.getView().getFormShowParameter().getCustomParam(KEY_PageType);
                this.getPageCache().put(CacheId_PageType, pageType);
            }
        }

        // A missing isTabActive parameter counts as false; a present one is cast to boolean.
        boolean isTabActive = this.getView().getFormShowParameter().getCustomParam("isTabActive") == null ? false
                : (boolean) this.getView().getFormShowParameter().getCustomParam("isTabActive");
        if (isTabActive || refresh) {
            // A refresh keeps the tab the user chose and only re-applies columns and selection.
            if (!refresh) {
                this.tabActive(pageType);
            }
            this.changeOperation(pageType);
            this.markTargetPage(getBizUnitId(refresh),getBizPageId());
        }
    }

    /**
     * Selects a group node and a page row. A blank unit id skips the tree step and a blank page id
     * skips the grid step. When the page row is found and it has a master id, the master's row is
     * expanded so the extension row is visible.
     */
    protected void markTargetPage(String bizUnitId,String bizPageId){
        if (StringUtils.isNotBlank(bizUnitId)){
            TreeView tView = this.getControl(Key_TreeView);
            tView.treeNodeClick(this.Key_root_Id,bizUnitId);
            // getRootNode may build the tree now if it has not been built yet.
            TreeNode node = this.getRootNode().getTreeNode(bizUnitId, 10);
            tView.focusNode(node);
        }
        if (StringUtils.isNotBlank(bizPageId)){
            TreeEntryGrid grid = this.getControl(Key_TreeEntryEntity);
            int rowIndex = findRowById(bizPageId);
            if (rowIndex >= 0) {
                grid.selectRows(rowIndex);
                String masterId = (String)this.getModel().getValue(Key_MasterId,rowIndex);
                if (StringUtils.isNotBlank(masterId)){
                    int masterIndex = findRowById(masterId);
                    grid.expand(masterIndex);
                }
            }
            // The hook runs with the page id even when no grid row matched it.
            pageBarItemManager(this.getView(),bizPageId);
        }

    }

    /**
     * 跳转页面后对页面工具条按钮的显示进行管理
     * @param formView
     * @param formId
     */
    protected void pageBarItemManager(IFormView formView,String formId){

    }

    /**
     * With refresh it returns the cached current node, else the cached home node, else the root
     * "0". Without refresh it uses the bizunitid parameter, or "0" when that is blank.
     */
    private String getBizUnitId(boolean refresh) {
        String bizunitid = Key_root_Id;
        if (refresh) {
            if (this.getPageCache().get(CacheId_CurrNode) != null) {
                bizunitid = this.getPageCache().get(CacheId_CurrNode);
            } else if (this.getPageCache().get("bizUnitId") != null) {
                bizunitid = this.getPageCache().get("bizUnitId");
            }
        } else {
            if (StringUtils.isNotBlank(this.getView().getFormShowParameter().getCustomParam(Key_BizUnitId))) {
                bizunitid = this.getView().getFormShowParameter().getCustomParam(Key_BizUnitId);
            }
        }
        return bizunitid;
    }

    /**
     * Returns "" when no bizPageId parameter is given, which makes markTargetPage skip row
     * selection.
     */
    protected String getBizPageId(){
       if (StringUtils.isNotBlank(this.getView().getFormShowParameter().getCustomParam("bizPageId"))){
            return this.getView().getFormShowParameter().getCustomParam("bizPageId");
       }
       return "";
    }


    /**
     * Linear scan over the grid rows comparing formid; returns the first match or -1. The argument
     * must not be null.
     */
    private int findRowById(String formId) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(Key_TreeEntryEntity);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject info = entryEntity.get(i);
            if (formId.equals(info.getString("formid"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 重新构建并刷新分组树
     */
    protected void refreshTreeNode() {
        TreeNode rootNode = this.buildTreeNodes(null);
        TreeView tView = this.getControl(Key_TreeView);
        tView.updateNode(rootNode);
    }

    /**
     * Built on the first call and reused after that, so later group changes only show up here
     * after a tree search replaces the field.
     */
    protected TreeNode getRootNode() {
        if (rootNode != null) {
            return rootNode;
        }
        rootNode = this.buildTreeNodes(null);
        return rootNode;
    }

    /**
     * The app id comes from the bizappId parameter, with the cached "bizAppId" as fallback; if
     * both are blank only the "all" root is returned. Packets are sorted by seq and optionally
     * filtered by name. A node whose parent was filtered out, or has no parent packet, hangs under
     * the root.
     */
    private TreeNode buildTreeNodes(String searchText) {
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        TreeNode root = new TreeNode();
        root.setId(this.Key_root_Id);
        root.setText(ResManager.loadKDString("全部", "AppPageListPlugin_0"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        if (StringUtils.isBlank(bizAppId)) {
            bizAppId = this.getPageCache().get("bizAppId");
        }
        if (StringUtils.isBlank(bizAppId)) {
            return root;
        }
        //分组
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        // Caches the dev type and parent id for later readers of the page cache.
        String bizAppType = appMeta.getDevType();
        String bizAppParentId = appMeta.getParentId();
        this.getPageCache().put(KEY_BIZAPPTYPE, bizAppType);
        this.getPageCache().put(BIZAPPPARENTID, bizAppParentId);

        List<AppFunctionPacketElement> appFunctions = new ArrayList<>(16);
        appFunctions.addAll(appMeta.getAppFunctionPackets());
        // Ascending seq order; Collections.sort is stable, so packets with equal seq keep their
        // metadata order.
        Collections.sort(appFunctions, new Comparator<AppFunctionPacketElement>() {
            @Override
            public int compare(AppFunctionPacketElement o1, AppFunctionPacketElement o2) {
                if (o1.getSeq() < o2.getSeq()) {
                    return -1;
                } else if (o1.getSeq() == o2.getSeq()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        // Insertion order is kept, so children are attached in seq order.
        Map<String, TreeNode> allNodes = new LinkedHashMap<>(appFunctions.size());
        for (AppFunctionPacketElement function : appFunctions) {
            TreeNode node = new TreeNode();
            String nodeID = function.getId();
            node.setText(function.getName().getLocaleValue());
            node.setParentid(function.getParentId());
            node.setId(nodeID);
            // 假如是首页，添加到缓存
            if (Key_MainPage.equals(function.getNumber())) {
                this.getPageCache().put("bizUnitId", nodeID);
                this.getPageCache().put(Key_MainPage, nodeID);
            }
            // Substring match on the localized name; a blank search keeps every node.
            if (StringUtils.isNotBlank(searchText)
                    && !StringUtils.contains(node.getText(), searchText)) {
                continue;
            }
            allNodes.put(nodeID, node);
        }
        // Linking is a second pass because a child may sort before its parent. Example: searching
        // "Order" keeps "Sales Order" but drops its parent "Sales", so "Sales Order" attaches to
        // the root.
        for (Map.Entry<String, TreeNode> entry : allNodes.entrySet()) {
            TreeNode node = entry.getValue();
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
     * The grid search box caches its text and reloads the grid for the cached page type and node;
     * the tree search box rebuilds the tree filtered by its text and replaces rootNode.
     */
    @Override
    public void search(SearchEnterEvent e) {
        Search search = (Search) e.getSource();
        if (StringUtils.equals(Key_Search, search.getKey())) {
            String searchText = e.getText();
            this.getPageCache().put(CacheId_SearchText, searchText);
            String pageType = this.getPageCache().get(CacheId_PageType);
            String currNodeId = this.getPageCache().get(CacheId_CurrNode);
            this.renderTreeEntity(pageType, 0, null, currNodeId, searchText);
        } else if (StringUtils.equals(Key_TreeSearch, search.getKey()) ) {
            this.rootNode = this.buildTreeNodes(e.getText());
            TreeView tree = this.getControl(Key_TreeView);
            tree.updateNode(this.rootNode);
        }
    }

    /**
     * Opens the designer for the page type of the current tab, with the entity-object type as
     * default. The number link uses the row's own formid and the source-page link uses the source
     * page id.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        String pageType = this.getPageCache().get(CacheId_PageType);
        if (StringUtils.isBlank(pageType)) {
            pageType = PageType.EntityObject.getValue();
        }
        switch (fieldName) {
            // 点击编码，打开设计器
            case Key_Number:
                String id = (String) this.getModel().getValue(Key_FORMID, args.getRowIndex());
                GotoDesignerUtils.gotoDesigner(pageType, this.getView(), id);
                break;
            // 跳转到原页面
            case Key_SourcePage:
                String formId = (String) this.getModel().getValue(Key_SourcePage_ID, args.getRowIndex());
                GotoDesignerUtils.gotoDesigner(pageType, this.getView(), formId);
                break;
            default:
                break;
        }
    }

    /**
     * Caches the clicked node and reloads the grid for the cached page type with no search text.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String newNodeId = (String) e.getNodeId();
        this.getPageCache().put(CacheId_CurrNode, newNodeId);
        String pageType = this.getPageCache().get(CacheId_PageType);
        this.renderTreeEntity(pageType, 0, null, newNodeId, "");
    }

    /**
     * Maps the tab to a page-type code, "0" for objects and any unknown tab, then caches it and
     * switches the columns. When tabActive raised the event, the flag is consumed and the reload
     * is skipped; otherwise the grid is rendered for the cached node, or the tree's focused node,
     * with the cached search text.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String pageType = "0";
        switch (evt.getTabKey()) {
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
            case KEY_TAB_OBJECT:
            default:
        }
        this.getPageCache().put(CacheId_PageType, pageType);
        this.changeOperation(pageType);
        String activerByServer = this.getPageCache().get("activerByServer");
        if (StringUtils.isNotBlank(activerByServer) && "true".equals(activerByServer)) {
            this.getPageCache().remove("activerByServer");
        } else {
            String nodeId = this.getPageCache().get(CacheId_CurrNode);
            TreeView treeView = this.getControl(Key_TreeView);
            if (StringUtils.isBlank(nodeId)) {
                nodeId = treeView.getTreeState().getFocusNodeId();
            }
            String searchText = this.getPageCache().get("searchText");
            this.renderTreeEntity(pageType, 0, null, nodeId, searchText);
        }
    }

    /**
     * Maps a page-type code to its listbox key, with the object key for unknown codes, so
     * updateTabCount knows which count to overwrite.
     */
    private String pageTypeToTab(String pageType) {
        String tab = KEY_BTN_OBJECT;
        switch (pageType) {
            case "0":
                tab = KEY_BTN_OBJECT;
                break;
            case "1":
                tab = KEY_BTN_DEVPAGE;
                break;
            case "2":
                tab = KEY_BTN_REPORT;
                break;
            case "3":
                tab = KEY_BTN_PARAM;
                break;
            case "5":
                tab = KEY_BTN_LAYOUT;
                break;
            default:
                break;
        }
        return tab;
    }

    /**
     * Loads the matching pages, fetches their masters and extensions, resolves modifiers and
     * source-page numbers from cache, and then rebuilds the grid rows. Rows are written in the
     * order master, page, extensions, and each extension's pid points at its page's row id. The
     * tab counts and the empty-state guide are refreshed on every path.
     */
    protected void renderTreeEntity(String pageType, int type, List<QFilter> qFilters, String nodeId,
                                    String searchText) {
        Map<String, DynamicFormInfo> metas = this.loadPages(pageType, type, qFilters, nodeId, searchText);
        boolean isSearch = StringUtils.isNotBlank(searchText);
        if (metas == null) {
            updateTabCount(metas, null, null, pageType, 0, isSearch);
            return;
        }
        // Collects the ids needed for batch lookups, so users and source forms are read once each.
        Set<Long> userIds = new HashSet<>(16);
        Set<String> parentIds = new HashSet<>(16);
        Set<String> formIds = new HashSet<>(16);
        Set<String> masterIds = new HashSet<>(16);
        // Distinct form ids that will become rows; its size sets how many rows are created.
        Set<Object> mergerList = new HashSet<>(10);
        for (Map.Entry<String, DynamicFormInfo> entry : metas.entrySet()) {
            DynamicFormInfo info = entry.getValue();
            if (StringUtils.isNotBlank(info.getModifier())) {
                userIds.add(Long.parseLong(info.getModifier()));
            }
            if (StringUtils.isNotBlank(info.getSourcePage())) {
                parentIds.add(info.getSourcePage());
            }
            if (StringUtils.isNotBlank(info.getFormId())) {
                formIds.add(info.getFormId());
            }
            if (StringUtils.isNotBlank(info.getMasterid())) {
                masterIds.add(info.getMasterid());
            }
        }

        // 处理主页面元数据
        Map<String, DynamicFormInfo> masterList = getMasterMap(masterIds, nodeId, parentIds);
        // Master pages' modifiers join the user set before the user batch load.
        addMasterUserId(userIds, masterList);
        // 处理扩展元数据
        Map<String, List<DynamicFormInfo>> extendMap = getExtendMap(formIds, nodeId, parentIds);
        // Extension pages' modifiers are added the same way.
        addExtendUserId(userIds, extendMap);
        MainEntityType userDt = EntityMetadataCache.getDataEntityType(EntityId_User);
        // 表单
        MainEntityType formDt = EntityMetadataCache.getDataEntityType(EntityId_Form);
        // Users are keyed by Long id, matching the Long.parseLong lookup in renderRow.
        Map<Object, DynamicObject> users = BusinessDataReader.loadFromCache(userIds.toArray(), userDt);
        Map<Object, DynamicObject> forms = BusinessDataReader.loadFromCache(parentIds.toArray(), formDt);
        List<DynamicFormInfo> formLists = getFormListByPageType(metas, pageType, mergerList, masterList, extendMap);
        String treeEntryEntity = Key_TreeEntryEntity;
        // Old rows are removed first, so the grid shows only the current result.
        getModel().deleteEntryData(treeEntryEntity);
        if (formLists.isEmpty()) {
            updateTabCount(metas, masterList, extendMap, pageType, 0, isSearch);
            return;
        }
        int rowcount = mergerList.size();
        // The row count equals the distinct ids in mergerList, and renderRow writes each form id
        // at most once.
        this.getModel().batchCreateNewEntryRow(treeEntryEntity, rowcount);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(treeEntryEntity);
        List<CellStyle> cellStyles = new ArrayList<>(formLists.size());
        int index = 0;
        // Maps each rendered form id to its row id; it prevents duplicate rows and supplies parent
        // ids.
        Map<String, Long> formId2RowId = new HashMap<>(10);
        for (DynamicFormInfo info : formLists) {
            // An unrendered master is written first as a top-level row (pid 0) and then becomes
            // the parent. Example: B extends A, so A goes to row 0 with pid 0 and B to row 1 with
            // A's row id as pid.
            String masterId = info.getMasterid();
            long masterid = 0;
            if (StringUtils.isNotBlank(masterId)) {
                Long rowId = formId2RowId.get(masterId);
                DynamicFormInfo masterForm = masterList.get(masterId);
                if (rowId == null) {
                    if (masterForm != null && renderRow(entryEntity, pageType, masterForm, forms, users, 0, index,
                            cellStyles, formId2RowId)) {
                        masterid = entryEntity.get(index).getLong(Key_ID);
                        index++;
                    }
                } else {
                    masterid = rowId;
                }
            }
            // When the page was already written, for instance as another page's master, renderRow
            // returns false and its existing row id serves as the parent for its extensions.
            long pid = 0;
            if (renderRow(entryEntity, pageType, info, forms, users, masterid, index, cellStyles, formId2RowId)) {
                pid = entryEntity.get(index).getLong(Key_ID);
                index++;
            } else {
                pid = formId2RowId.get(info.getFormId());
            }
            // Extensions found by getExtendMap are nested under this page's row.
            List<DynamicFormInfo> extendForms = extendMap.get(info.getFormId());
            if (extendForms == null) {
                continue;
            }
            for (DynamicFormInfo extendForm : extendForms) {
                if (renderRow(entryEntity, pageType, extendForm, forms, users, pid, index, cellStyles, formId2RowId)) {
                    index++;
                }
            }
        }
        // index now equals the number of rows written, and it becomes the current tab's count.
        updateTabCount(metas, masterList, extendMap, pageType, index, isSearch);
        this.getView().updateView(treeEntryEntity);
        EntryGrid entryGrid = getControl(treeEntryEntity);
        entryGrid.setCellStyle(cellStyles);

    }

    /**
     * Adds each non-blank modifier id of the master pages to the user set; modifier ids must parse
     * as long.
     */
    private void addMasterUserId(Set<Long> userIds, Map<String, DynamicFormInfo> formList) {
        if (formList == null || formList.isEmpty()) {
            return;
        }
        for (Map.Entry<String, DynamicFormInfo> entry : formList.entrySet()) {
            DynamicFormInfo info = entry.getValue();
            if (StringUtils.isNotBlank(info.getModifier())) {
                userIds.add(Long.parseLong(info.getModifier()));
            }
        }
    }

    /**
     * Same as addMasterUserId, over every extension list; null lists are skipped.
     */
    private void addExtendUserId(Set<Long> userIds, Map<String, List<DynamicFormInfo>> formList) {
        if (formList == null || formList.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<DynamicFormInfo>> entry : formList.entrySet()) {
            List<DynamicFormInfo> list = entry.getValue();
            if (list == null) {
                continue;
            }
            for (DynamicFormInfo info : list) {
                if (StringUtils.isNotBlank(info.getModifier())) {
                    userIds.add(Long.parseLong(info.getModifier()));
                }
            }
        }
    }

    /**
     * Queries pages whose masterid is one of the given form ids, up to 10000, in the same group,
     * newest first, and groups them by master id. Each extension's source page is added to the
     * caller's parentIds set, so its number can be shown too.
     */
    private Map<String, List<DynamicFormInfo>> getExtendMap(Set<String> formIds,
                                                            String nodeId, Set<String> parentIds) {
        // 处理扩展元数据
        List<QFilter> extendFilter = new ArrayList<>(1);
        extendFilter.add(new QFilter(Key_MasterId, "in", formIds));
        Map<String, DynamicFormInfo> extendList = this.queryFormDesignMeta(0, 10000, extendFilter,
                "modifydate desc", nodeId);
        Map<String, List<DynamicFormInfo>> extendMap = new HashMap<>(extendList.size());
        for (Map.Entry<String, DynamicFormInfo> entry : extendList.entrySet()) {
            DynamicFormInfo info = entry.getValue();
            String parentId = info.getSourcePage();
            parentIds.add(parentId);
            String masterId = info.getMasterid();
            List<DynamicFormInfo> list = extendMap.get(masterId);
            if (list == null) {
                list = new ArrayList<>(1);
            }
            list.add(info);
            extendMap.put(masterId, list);
        }
        return extendMap;
    }

    /**
     * Queries the pages named as masters, up to 10000, in the same group, and adds their source
     * pages to the caller's parentIds set. The result is keyed by form id.
     */
    private Map<String, DynamicFormInfo> getMasterMap(Set<String> masterIds, String nodeId,
                                                      Set<String> parentIds) {
        List<QFilter> masterFilter = new ArrayList<>(1);
        masterFilter.add(new QFilter("id", "in", masterIds));
        Map<String, DynamicFormInfo> masterList = this.queryFormDesignMeta(0, 10000, masterFilter,
                "modifydate desc", nodeId);
        for (Map.Entry<String, DynamicFormInfo> entry : masterList.entrySet()) {
            DynamicFormInfo info = entry.getValue();
            String parentId = info.getSourcePage();
            parentIds.add(parentId);
        }
        return masterList;
    }

    /**
     * Keeps only pages whose model type belongs to the current page type, with null treated as
     * "0". The object view drops common-type pages unless the form id equals the entity id, and
     * the page view drops all common types. Each kept page is tagged client "1" for Mobile* model
     * types, else "0", and its own id, its known master and its extensions are added to
     * mergerList.
     */
    private List<DynamicFormInfo> getFormListByPageType(Map<String, DynamicFormInfo> metas,
                                                        String pageType, Set<Object> mergerList, Map<String, DynamicFormInfo> masterList,
                                                        Map<String, List<DynamicFormInfo>> extendMap) {
        List<DynamicFormInfo> formLists = new ArrayList<DynamicFormInfo>(metas.size());
        if (pageType == null) {
            pageType = "0";
        }
        List<String> enableModelTypes = DevportalModelTypes.getModelTypesByType(pageType);
        List<String> commonTypes = DevportalModelTypes.getModelTypesByType(PageType.Common.getValue());
        for (Map.Entry<String, DynamicFormInfo> entry : metas.entrySet()) {
            DynamicFormInfo info = entry.getValue();
            String modelType = info.getModelType();
            if (!enableModelTypes.contains(modelType)) {
                continue;
            }

            // 如果当前视图是对象列表视图，并且当前模型通用,并且他的id与实体id不同，那么就跳过
            if ((PageType.EntityObject.getValue().equals(pageType))
                    && (commonTypes.contains(modelType))
                    && !info.getFormId().equals(info.getEntityId())) {
                continue;
            }
            // 默认：两种模式都放，如果是页面的话，公共的都不放
            else if (PageType.Page.getValue().equals(pageType) && commonTypes.contains(modelType)) {
                continue;
            }

            String client = "0";
            if (modelType.startsWith("Mobile")) {
                client = "1";
            }
            info.setClient(client);
            formLists.add(info);
            mergerList.add(info.getFormId());

            String masterId = info.getMasterid();
            // 放入主基础页面
            if (StringUtils.isNotBlank(masterId) && masterList.containsKey(masterId)) {
                mergerList.add(masterId);
            }
            // 放入扩展页面
            List<DynamicFormInfo> extendForms = extendMap.get(info.getFormId());
            if (extendForms != null) {
                for (DynamicFormInfo extendForm : extendForms) {
                    mergerList.add(extendForm.getFormId());
                }
            }
        }
        return formLists;
    }

    /**
     * Writes one page into the pre-created row at index and returns true; it returns false without
     * writing when the form id already has a row. It also queues the enable-status colour for that
     * row.
     */
    private boolean renderRow(DynamicObjectCollection entryEntity, String pageType, DynamicFormInfo info,
                              Map<Object, DynamicObject> forms, Map<Object, DynamicObject> users, long pid, int index, List<CellStyle> cellStyles,
                              Map<String, Long> formId2RowId) {
        Long rowId = formId2RowId.get(info.getFormId());
        if (rowId != null) {
            return false;
        }
        DynamicObject row = entryEntity.get(index);
        formId2RowId.put(info.getFormId(), row.getLong(Key_ID));
        // 0 means disabled and gets grey; any other value gets green.
        int enable = info.getEnable();
        if (enable == 0) {
            cellStyles.add(genStyle("enablestatus", index, Key_Color_DisEnable));
        } else {
            cellStyles.add(genStyle("enablestatus", index, Key_Color_Enable));
        }
        row.set(Key_ENTRYID, info.getEntityId());
        row.set("pid", pid);
        row.set(Key_FORMID, info.getFormId());
        row.set(Key_Number, info.getNumber());
        row.set(Key_Name, info.getName());
        row.set(Key_isv, info.getIsv());
        // On the layout tab the model-type column shows a fixed "form + list" text in place of the
        // raw model type.
        if (PageType.LayOut.getValue().equals(pageType)) {
            row.set(Key_ModelType, ResManager.loadKDString("表单+列表", "AppPageListPlugin_24"
                    , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        } else {
            row.set(Key_ModelType, info.getModelType());
        }
        row.set("pagetype", pageType);
        String modelType = info.getModelType();
        String terminal = "pc";
        // These four mobile model types show as "mobile"; all others, including any other Mobile*
        // type, show as "pc".
        if ("MobileFormModel".equals(modelType)
                || "MobileBillFormModel".equals(modelType)
                || "MobUserGuideFormModel".equals(modelType)
                || "MobileListModel".equals(modelType)) {
            terminal = "mobile";
        }
        row.set("terminal", terminal);
        // 原页面
        if (StringUtils.isNotBlank(info.getSourcePage())) {
            // The source-page number comes from the batch-loaded forms; if the form is missing the
            // number is null but the id is still stored.
            DynamicObject form = (DynamicObject) forms.get(info.getSourcePage());
            row.set(Key_SourcePage, form == null ? null : form.get(Key_Number));
            row.set(Key_SourcePage_ID, info.getSourcePage());
        }
        // The modifier column stores the cached user object, or null when the modifier id is
        // blank.
        row.set(Key_Modifier,
                StringUtils.isBlank(info.getModifier()) ? null
                        : (DynamicObject) users.get(Long.parseLong(info.getModifier())));
        row.set(Key_ModifyDate, info.getModifyDate());
        row.set(Key_IsCollected, info.getIsCollected());
        row.set(Key_Enable, info.getEnable());
        row.set(Key_Type, info.getType());
        row.set(Key_MasterId, info.getMasterid());
        return true;
    }

    /**
     * Builds a foreground-colour style for one cell; a blank colour falls back to the enabled
     * green.
     */
    protected CellStyle genStyle(String key, int i, String foreColor) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(key);
        cellStyle.setRow(i);
        cellStyle.setForeColor(StringUtils.isBlank(foreColor) ? Key_Color_Enable : foreColor);
        return cellStyle;
    }

    /**
     * Stores the new enable value on the current row, recolours every row from its stored value,
     * and hides the toggle that matches the new state. Example: current=1 hides "enabled" and
     * leaves "disenabled" visible in the more column.
     */
    protected void renderEnableStyle(int current) {
        int index = getModel().getEntryCurrentRowIndex(Key_TreeEntryEntity);
        getModel().setValue(Key_Enable, current, index);
        this.getView().updateView(Key_TreeEntryEntity, index);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(Key_TreeEntryEntity);
        List<CellStyle> cellStyles = new ArrayList<>(1);
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                int enable = row.getInt(Key_Enable);
                if (enable == 0) {
                    cellStyles.add(genStyle(Key_Enable, i, Key_Color_DisEnable));
                } else {
                    cellStyles.add(genStyle(Key_Enable, i, Key_Color_Enable));
                }
            }
        }
        EntryGrid entryGrid = getControl(Key_TreeEntryEntity);
        entryGrid.setCellStyle(cellStyles);
        List<String> opeIds = new ArrayList<>();
        if (current == 1) {
            opeIds.add(KEY_OpEabled);
        } else {
            opeIds.add(KEY_OpDisEabled);
        }
        int rowIndex = getModel().getEntryCurrentRowIndex(Key_TreeEntryEntity);

        entryGrid.hideOperateItems(KEY_OPERATION_MORE, rowIndex, opeIds);
        this.getView().updateView(Key_TreeEntryEntity, rowIndex);
    }

    /**
     * Builds the page query: an optional like-match on number or name, the app id, and an ISV
     * filter. Example: "abc" becomes "%abc%". A caller's filter list is extended in place. Returns
     * an empty map, not null, when nothing matches.
     */
    private Map<String, DynamicFormInfo> loadPages(String pageType, int type, List<QFilter> qFilters, String nodeId,
                                                   String searchText) {
        if (qFilters == null) {
            qFilters = new ArrayList<>(10);
        }
        if (StringUtils.isNotBlank(searchText)) {
            String searchContent = String.format("%s%s%s", "%", searchText, "%");
            QFilter numberFilter = new QFilter(Key_Number, "like", searchContent);
            numberFilter.or(new QFilter(Key_Name, "like", searchContent));
            qFilters.add(numberFilter);
        }
        String bizappId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        // 按照应用查询
        qFilters.add(new QFilter("bizappid", "=", bizappId));
        // 按当前isv过滤
        String isv = ISVService.getISVInfo().getId();
        QFilter isvFilter = new QFilter(Key_isv, "=", isv);
        // type为1或当前isv为金蝶时，查询金蝶和空格isv的数据
        if (1 == type || Key_KINGDEE.equals(isv)) {
            isvFilter = new QFilter(Key_isv, "in", new String[]{Key_KINGDEE, " "});
        }

        qFilters.add(isvFilter);
        Map<String, DynamicFormInfo> metas = this.queryFormDesignMeta(0, 100000, qFilters, "modifydate desc",
                nodeId);
        if (metas == null || metas.isEmpty()) {
            return new LinkedHashMap<>(1);
        }
        log.info(String.format("本次查询到应用下单据共%s条，ids：%s", metas.size(), SerializationUtils.toJsonString(metas.keySet())));
        return metas;
    }

    /**
     * Reads form metadata by the given filters, order and paging. An inner join with unit
     * relations keeps only forms related to a unit, filtered to the node unless it is the root "0"
     * or blank. A left join with the current user's shortcuts marks collected pages. Results are
     * keyed by form id in result order; a form related to several units keeps its first position
     * but holds the last row's values.
     */
    protected static Map<String, DynamicFormInfo> queryFormDesignMeta(int start, int limit, List<QFilter> qFilters,
                                                                      String orderBy, String nodeId) {
        QFilter[] unitRelFormFilters = null;
        if (StringUtils.isBlank(nodeId)) {
            nodeId = "0";
        }
        // No unit filter for the root, so relations to every unit take part in the join.
        if (!Key_root_Id.equals(nodeId)) {
            QFilter unitRelFormFilter = new QFilter("bizunit", "=", nodeId);
            unitRelFormFilters = new QFilter[]{unitRelFormFilter};
        }

        String unitrelformFields = "bizapp,bizunit,form";

        String formFields = "id,number,modeltype,parentid,masterid,bizappid,bizappid.bizcloud,modifierid,modifydate,name,basedatafield,enable,type,isv";
        ORM orm = ORM.create();
        Map<String, DynamicFormInfo> map = new LinkedHashMap<>(10);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:sss");
        long userId = RequestContext.get().getCurrUserId();
        QFilter shortcutFilter = new QFilter("user", "=", userId);
        QFilter[] shortcutFilters = {shortcutFilter};
        String shortcutFields = "bizapp,bizpage";
        try (DataSet formMetaDataSet = orm.queryDataSet(EntityId_Form, EntityId_Form, formFields,
                qFilters.toArray(new QFilter[qFilters.size()]), orderBy, start, limit);) {
            try (DataSet unitRelFormDataSet = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
                    "bos_devportal_unitrelform", unitrelformFields, unitRelFormFilters, "form asc");

                 DataSet shortcutDataSet = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_SHORTCUT, BOS_DEVPORTAL_SHORTCUT, shortcutFields, shortcutFilters, "bizpage asc");
            ) {
                // The first join adds unit and form columns to each page; the second brings in
                // bizpage, which is non-null only when the user has a shortcut to that page.
                try (DataSet result = unitRelFormDataSet.join(formMetaDataSet, JoinType.INNER)
                        .on("form", Key_ID)
                        .select(new String[]{"bizunit", "form"},
                                new String[]{Key_ID, Key_Number, Key_ModelType, "parentid", Key_MasterId, KEY_BIZAPP, "bizappid.bizcloud",
                                        "modifierid", Key_ModifyDate, Key_Name, "basedatafield", "enable", Key_Type,
                                        Key_isv})
                        .finish()
                        .join(shortcutDataSet, JoinType.LEFT).on("form", "bizpage")
                        .select(new String[]{Key_ID, Key_Number, "bizunit", Key_ModelType, "parentid", Key_MasterId, KEY_BIZAPP, "bizappid.bizcloud",
                                        "modifierid", Key_ModifyDate, Key_Name, "bizapp", "basedatafield", "enable", Key_Type,
                                        Key_isv},
                                new String[]{"bizpage"})
                        .finish()
                        .orderBy(new String[]{orderBy});) {
                    result.forEach(rs -> {
                        String id = rs.getString("id");
                        String number = rs.getString("number");
                        String modelType = rs.getString("modeltype");
                        String parentId = rs.getString("parentid");
                        String masterId = rs.getString("masterid");
                        String bizappId = rs.getString("bizappid");
                        String modifierId = rs.getString("modifierid");
                        String modifyDateStr = rs.getString("modifydate");
                        String entityId = rs.getString("basedatafield");
                        // The modify date defaults to the current time and keeps that value if
                        // parsing throws.
                        Date modifyDate = new Date();
                        try {
                            // 解析修改日期
                            modifyDate = sdf.parse(modifyDateStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 是否收藏
                        int isCollection = 0;
                        // Collected only when the shortcut join produced both bizapp and bizpage.
                        if (rs.getString("bizapp") != null && rs.getString("bizpage") != null) {
                            isCollection = 1;
                        }
                        String name = rs.getString("name");
                        String bizCloudId = rs.getString("bizappid.bizcloud");
                        String bizUnitId = rs.getString("bizunit");
                        String typeStr = rs.getString("type");
                        String enableStr = rs.getString("enable");
                        String isv = rs.getString("isv");
                        // Blank enable or type values become 0, so a blank enable shows as
                        // disabled.
                        int enable = StringUtils.isBlank(enableStr) ? 0 : Integer.parseInt(enableStr);
                        int type = StringUtils.isBlank(typeStr) ? 0 : Integer.parseInt(typeStr);
                        DynamicFormInfo info = new DynamicFormInfo(number, name, modelType, bizappId, modifierId,
                                modifyDate);
                        info.setFormId(id);
                        info.setBizCloud(bizCloudId);
                        // 原页面，我们这边是parentid
                        info.setSourcePage(parentId);
                        info.setBizUnitId(bizUnitId);
                        info.setIsCollected(isCollection);
                        info.setEntityId(entityId);
                        info.setEnable(enable);
                        info.setType(type);
                        info.setIsv(isv);
                        info.setMasterid(masterId);
                        // A later row with the same form id replaces the earlier info.
                        map.put(id, info);
                    });
                }
            }
        }
        return map;
    }

    /**
     * Same code mapping as tabSelected, driven by listbox items, with "0" for objects and unknown
     * items. It always reloads without search text for the cached node, or the focused node when
     * none is cached.
     */
    @Override
    public void listboxClick(ListboxEvent event) {
        String pageType = "0";
        switch (event.getItemId()) {
            case KEY_BTN_OBJECT:
                break;
            case KEY_BTN_DEVPAGE:
                pageType = "1";
                break;
            case KEY_BTN_REPORT:
                pageType = "2";
                break;
            case KEY_BTN_PARAM:
                pageType = "3";
                break;
            case KEY_BTN_LAYOUT:
                pageType = "5";
                break;
            default:
                break;
        }
        String nodeId = this.getPageCache().get(CacheId_CurrNode);
        TreeView treeView = this.getControl(Key_TreeView);
        if (StringUtils.isBlank(nodeId)) {
            nodeId = treeView.getTreeState().getFocusNodeId();
        }
        this.getPageCache().put(CacheId_PageType, pageType);
        this.renderTreeEntity(pageType, 0, null, nodeId, "");
    }

    // 按页面类型和代码管理方式切换操作列的显示与表头
    private void changeOperation(String pageType) {
        // A blank page type is treated as the entity-object type.
        if (StringUtils.isBlank(pageType)) {
            pageType = PageType.EntityObject.getValue();
        }
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        EntryGrid entryGrid = this.getView().getControl(Key_TreeEntryEntity);
        // 页面与报表需要默认不展示,判断是否是对象
        if (PageType.EntityObject.getValue().equals(pageType)) {
            entryGrid.setColumnProperty("operationcolumnap2", "vi", Boolean.TRUE);
            entryGrid.setColumnProperty("operationcolumnap3", "vi", Boolean.FALSE);

        } else {
            entryGrid.setColumnProperty("operationcolumnap2", "vi", Boolean.FALSE);
            entryGrid.setColumnProperty("operationcolumnap3", "vi", Boolean.FALSE);
        }
        // The app's code-management type picks the git or svn column; values other than code,
        // none, svn or git leave both columns as they are.
        String codeManageType = DevportalUtil.getCodeManageTypeByBizAppId(bizAppId);
        // 当为code或者none的时候，隐藏git和svn操作列
        if ("code".equals(codeManageType) ||
                "none".equals(codeManageType)) {
            entryGrid.setColumnProperty("gitoperation", "vi", Boolean.FALSE);
            entryGrid.setColumnProperty("svnoperation", "vi", Boolean.FALSE);
        } else if ("svn".equals(codeManageType)) {
            entryGrid.setColumnProperty("gitoperation", "vi", Boolean.FALSE);
            entryGrid.setColumnProperty("svnoperation", "vi", Boolean.TRUE);
        }
        // 当为git时候，展示git的界面
        else if ("git".equals(codeManageType)) {
            entryGrid.setColumnProperty("gitoperation", "vi", Boolean.TRUE);
            entryGrid.setColumnProperty("svnoperation", "vi", Boolean.FALSE);
        }

        String numberCaption = ResManager.loadKDString("对象编码", "AppPageListPlugin_25"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        String nameCaption = ResManager.loadKDString("对象名称", "AppPageListPlugin_26"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        String gitOperation = ResManager.loadKDString("操作", "AppPageListPlugin_27"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        String svnOperation = ResManager.loadKDString("操作", "AppPageListPlugin_27", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);

        // The object tab blanks the git and svn headers with a full-width space, and the other
        // codes rename the number and name headers. Unknown codes keep the object captions.
        switch (pageType) {
            case "0":
                gitOperation = "\u3000";
                svnOperation = "\u3000";
                break;
            case "1":
                numberCaption = ResManager.loadKDString("页面编码", "AppPageListPlugin_28"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                nameCaption = ResManager.loadKDString("页面名称", "AppPageListPlugin_29"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "2":
                numberCaption = ResManager.loadKDString("报表编码", "AppPageListPlugin_30"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                nameCaption = ResManager.loadKDString("报表名称", "AppPageListPlugin_31"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "3":
                numberCaption = ResManager.loadKDString("参数编码", "AppPageListPlugin_32"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                nameCaption = ResManager.loadKDString("参数名称", "AppPageListPlugin_33"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "5":
                numberCaption = ResManager.loadKDString("布局编码", "AppPageListPlugin_34"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                nameCaption = ResManager.loadKDString("布局名称", "AppPageListPlugin_35"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            default:
                break;
        }
        entryGrid.setColumnProperty(Key_Number, "header", numberCaption);
        entryGrid.setColumnProperty(Key_Name, "header", nameCaption);
        entryGrid.setColumnProperty(KEY_OPERATION_GIT, "header", gitOperation);
        entryGrid.setColumnProperty(KEY_OPERATION_SVN, "header", svnOperation);
    }


    // 切换选中的tab
    private void tabActive(String pageType) {
        if (StringUtils.isBlank(pageType)) {
            pageType = PageType.EntityObject.getValue();
        }
        String tabKey = KEY_TAB_OBJECT;
        switch (pageType) {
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
            case "0":
            default:
                break;
        }
        // The flag is set before activating, so the tabSelected event this raises skips its
        // reload.
        this.getPageCache().put("activerByServer", "true");
        Tab tabap = this.getView().getControl(KEY_TABAP);
        tabap.activeTab(tabKey);
    }




    /**
     * Shows the grid when searching or when rows exist. Otherwise it hides the grid and shows the
     * guide panels, whose texts depend on the page type, on whether the dev type is "2", and on
     * whether the root or a group is selected.
     */
    private void setNodataGuide(String pageType, boolean isNodata, boolean isSearch) {
        String devType = this.getPageCache().get(DEVTYPE);
        if (isSearch || !isNodata) {
            this.getView().setVisible(true, new String[]{Key_TreeEntryEntity});
            this.getView().setVisible(false, new String[]{Key_NODATA});
            return;
        } else {
            this.getView().setVisible(true, new String[]{Key_PANEL_MYAPP_TIPS,Key_PANEL_TIPS});
            this.getView().setVisible(false, new String[]{Key_PANEL_NODATA_TIPS});
            this.getView().setVisible(false, new String[]{Key_TreeEntryEntity});
            this.getView().setVisible(true, new String[]{Key_NODATA});
        }
        String labelText = ResManager.loadKDString("扩展应用下暂无", "AppPageListPlugin_1"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        String labelText1 = ResManager.loadKDString("您可以选择", "AppPageListPlugin_2"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        String newGuideText = ResManager.loadKDString("新建业务对象", "AppPageListPlugin_3"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        String extendGuideText = ResManager.loadKDString("扩展业务对象", "AppPageListPlugin_4"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        String pageTypeText = ResManager.loadKDString("业务对象", "AppPageListPlugin_5"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        String currNode = this.getPageCache().get(CacheId_CurrNode);

        switch (pageType) {
            case "1":
                newGuideText = ResManager.loadKDString("新建页面", "AppPageListPlugin_6"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                extendGuideText = ResManager.loadKDString("扩展页面", "AppPageListPlugin_36"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                pageTypeText = ResManager.loadKDString("页面", "AppPageListPlugin_7"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "2":
                newGuideText = ResManager.loadKDString("新建报表", "AppPageListPlugin_9"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                extendGuideText = ResManager.loadKDString("扩展报表", "AppPageListPlugin_10"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                pageTypeText = ResManager.loadKDString("报表", "AppPageListPlugin_11"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "3":
                newGuideText = ResManager.loadKDString("新建参数", "AppPageListPlugin_12"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                extendGuideText = ResManager.loadKDString("扩展参数", "AppPageListPlugin_37"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                pageTypeText = ResManager.loadKDString("参数", "AppPageListPlugin_13"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "5":
                newGuideText = ResManager.loadKDString("新建布局", "AppPageListPlugin_15"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                extendGuideText = ResManager.loadKDString("扩展布局", "AppPageListPlugin_16"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                pageTypeText = ResManager.loadKDString("布局", "AppPageListPlugin_17"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "0":
            default:
                break;
        }

        //扩展应用需要显示扩展引导
        if ("2".equals(devType)) {
            // On the root or with no group selected, the page-type word is appended to the base
            // text; inside a group, a formatted message carries it.
            if (StringUtils.isBlank(currNode) || Key_root_Id.equals(currNode)) {
                labelText += pageTypeText;
            } else {
                labelText = ResManager.loadKDString("扩展应用该分组下暂无%s。", "AppPageListPlugin_18"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{pageTypeText});
            }
            labelText1 = ResManager.loadKDString("您可以去", "AppPageListPlugin_19"
                    , BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);

            // Only extension apps show the extend-guide link and its label.
            this.getView().setVisible(true, new String[]{"extendguide", Key_LABLE2});
        } else {
            if (StringUtils.isBlank(currNode) || Key_root_Id.equals(currNode)) {
                labelText = ResManager.loadKDString("该应用下暂无%s。", "AppPageListPlugin_20"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{pageTypeText});
            } else {
                labelText = ResManager.loadKDString("该分组下暂无%s", "AppPageListPlugin_21"
                        , BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{pageTypeText});
            }
            this.getView().setVisible(false, new String[]{"extendguide", Key_LABLE2});
        }
        Label label1 = this.getControl(Key_LABLE1);
        label1.setText(labelText);
        Label label323 = this.getControl(Key_LABLE323);
        label323.setText(labelText1);
        Label newguide = this.getControl("newguide");
        newguide.setText(newGuideText);
        Label extendguide = this.getControl("extendguide");
        extendguide.setText(extendGuideText);
    }

    /**
     * Counts every tab from the same loaded pages, whatever the current tab is. A form id is
     * counted at most once across pages, masters and extensions. A page adds itself plus its
     * unseen master and extensions to each category its model type belongs to. Example: an object
     * page with an unseen master and two unseen extensions adds 1+1+2=4 to object.
     */
    private Map<String, Integer> getCount(Map<String, DynamicFormInfo> metas,
                                          Map<String, DynamicFormInfo> masterList, Map<String, List<DynamicFormInfo>> extendMap) {

        Integer object = 0;
        Integer page = 0;
        Integer report = 0;
        Integer parameter = 0;
        Integer layout = 0;
        Map<String, Integer> map = new HashMap<>(6);
        List<String> objectTypes = DevportalModelTypes.getModelTypesByType(PageType.EntityObject.getValue());
        List<String> pageTypes = DevportalModelTypes.getModelTypesByType(PageType.Page.getValue());
        List<String> reportTypes = DevportalModelTypes.getModelTypesByType(PageType.Report.getValue());
        List<String> paramTypes = DevportalModelTypes.getModelTypesByType(PageType.Parameter.getValue());
        List<String> commonTypes = DevportalModelTypes.getModelTypesByType(PageType.Common.getValue());
        List<String> layoutTypes = DevportalModelTypes.getModelTypesByType(PageType.LayOut.getValue());
        log.info("layoutTypes:" + SerializationUtils.toJsonString(layoutTypes));

        // No pages gives zero for all five categories.
        if (metas == null || metas.isEmpty()) {
            map.put(KEY_BTN_OBJECT, object);
            map.put(KEY_BTN_DEVPAGE, page);
            map.put(KEY_BTN_REPORT, report);
            map.put(KEY_BTN_PARAM, parameter);
            map.put(KEY_BTN_LAYOUT, layout);
            return map;
        }

        Set<String> formId2RowId = new HashSet<>(10);
        for (Map.Entry<String, DynamicFormInfo> entry : metas.entrySet()) {
            DynamicFormInfo info = entry.getValue();
            String modelType = info.getModelType();
            String masterId = info.getMasterid();
            String formId = info.getFormId();
            int masterSize = 0;
            //如果该元数据有主数据且主基础页面不为空则将标杆页面进行添加
            if (masterList != null && masterList.get(masterId) != null && formId2RowId.add(masterId)) {
                masterSize++;
            }
            int extendSize = 0;
            if (extendMap != null && extendMap.get(formId) != null) {
                List<DynamicFormInfo> extendList = extendMap.get(formId);
                for (DynamicFormInfo extendinfo : extendList) {
                    if (!formId2RowId.contains(extendinfo.getFormId())) {
                        //添加扩展元数据的长度
                        extendSize++;
                        formId2RowId.add(extendinfo.getFormId());
                    }
                }
            }
            // A page already counted, as another page's master or extension, adds nothing on its
            // own.
            if (formId2RowId.contains(formId)) {
                continue;
            }
            formId2RowId.add(formId);
            if (objectTypes.contains(modelType)) {
                // Common object types count only when the form id equals the entity id, matching
                // the filter in getFormListByPageType.
                if (commonTypes.contains(modelType)) {
                    if (info.getFormId().equals(info.getEntityId())) {
                        object += (masterSize + extendSize + 1);
                    }
                } else {
                    object += (masterSize + extendSize + 1);
                }
            }
            // The page count excludes common types, as the page view does.
            if (pageTypes.contains(modelType) && !commonTypes.contains(modelType)) {
                page += (masterSize + extendSize + 1);
            }
            if (reportTypes.contains(modelType)) {
                report += (masterSize + extendSize + 1);
            }
            if (paramTypes.contains(modelType)) {
                parameter += (masterSize + extendSize + 1);
            }
            if (layoutTypes.contains(modelType)) {
                layout += (masterSize + extendSize + 1);
            }
        }
        map.put(KEY_BTN_OBJECT, object);
        map.put(KEY_BTN_DEVPAGE, page);
        map.put(KEY_BTN_REPORT, report);
        map.put(KEY_BTN_PARAM, parameter);
        map.put(KEY_BTN_LAYOUT, layout);
        return map;
    }

    /**
     * Computes the counts for every tab, then overwrites the current tab's count with the number
     * of rows actually rendered. It updates all five captions and shows the empty-state guide when
     * that number is 0.
     */
    private void updateTabCount(Map<String, DynamicFormInfo> metas, Map<String, DynamicFormInfo> masterList,
                                Map<String, List<DynamicFormInfo>> extendMap, String pageType, int count, boolean isSearch) {
        if (pageType == null) {
            pageType = PageType.EntityObject.getValue();
        }
        Map<String, Integer> countMap = getCount(metas, masterList, extendMap);
        String resultkey = pageTypeToTab(pageType);
        countMap.put(resultkey, count);
        int object = countMap.get(KEY_BTN_OBJECT);
        int page = countMap.get(KEY_BTN_DEVPAGE);
        int report = countMap.get(KEY_BTN_REPORT);
        int param = countMap.get(KEY_BTN_PARAM);
        int layout = countMap.get(KEY_BTN_LAYOUT);
        updateTabName(KEY_TAB_OBJECT, ResManager.loadKDString("业务对象(%s)", "AppPageListPlugin_38"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{object}));
        updateTabName(KEY_TAB_DEVPAGE, ResManager.loadKDString("页面(%s)", "AppPageListPlugin_39"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{page}));
        updateTabName(KEY_TAB_REPORT, ResManager.loadKDString("报表(%s)", "AppPageListPlugin_40"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{report}));
        updateTabName(KEY_TAB_PARAM, ResManager.loadKDString("参数(%s)", "AppPageListPlugin_41"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{param}));
        updateTabName(KEY_TAB_LAYOUT, ResManager.loadKDString("布局(%s)", "AppPageListPlugin_42"
                , BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{layout}));
        setNodataGuide(pageType, (count == 0), isSearch);
    }

    /**
     * Sends a caption update for one control; the text goes in a map under the "zh_CN" key only.
     */
    private void updateTabName(String key, String name) {
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> nameMap = new HashMap<>(1);
        nameMap.put("zh_CN", name);
        map.put("text", nameMap);
        this.getView().updateControlMetadata(key, map);

    }

}
