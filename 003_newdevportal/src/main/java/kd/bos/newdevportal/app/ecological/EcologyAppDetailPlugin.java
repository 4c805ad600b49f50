/*
 * Drives the app detail form: a left tree of the app's directory nodes, tabs for object, page,
 * report, parameter and layout models, and an entry grid of the app's forms with collect,
 * cancel-collect and open-in-designer operations. afterCreateNewData cleans the app metadata
 * cache, fills the header, builds the tree, caches the page type and then calls loadAppDetail,
 * which focuses a tree node and can activate a tab and mark a target row. Tree clicks, tab
 * switches and grid searches all end in renderEntryEntity, which refreshes the tab counts through
 * getCount and refills the grid from getPageList. Both of those read queryFormDesignMeta, which
 * joins form metadata to unit-relation rows. State kept between requests lives in the page cache
 * (current type, current node, search text and an activerByServer flag), while the rootNode field
 * holds the tree that buildTreeNode last produced.
 */
package kd.bos.newdevportal.app.ecological;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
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
import kd.bos.exception.KDBizException;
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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.devportal.bizobjext.DevpPermissionUtils;
import kd.bos.newdevportal.app.my.DevportalModelTypes;
import kd.bos.newdevportal.app.my.MyAppUtils;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.newdevportal.bean.DynamicFormInfo;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

/**
 * Implements the listener interfaces so that initialize can register this same instance on the
 * tab, tree, search boxes and entry grid; listboxClick has an empty body.
 */
public class EcologyAppDetailPlugin extends AbstractFormPlugin implements ListboxClickListener,TreeNodeClickListener,
        HyperLinkClickListener,EntryGridBindDataListener, TabSelectListener,SearchEnterListener {

    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BOS_DEVPN_FORMMETA = "bos_devpn_formmeta";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String BOS_USER = "bos_user";

    /**
     * Control keys for the directory tree, a list box and the entry grid that lists the forms.
     */
    private static final String TREEVIEW = "treeviewap";
    private static final String LISTBOXAP = "listboxap";
    private static final String TREEENTRYENTITY = "treeentryentity";

    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String SOURCEPAGE = "sourcepage";
    private static final String MODELTYPE = "modeltype";
    private static final String MODIFIER = "modifier";
    private static final String MODIFYDATE = "modifydate";
    /**
     * Page-cache key for the current page type string, one of "0", "1", "2", "3" or "5" as set in
     * afterCreateNewData and tabSelected; it is read by treeNodeClick, search, hyperLinkClick and
     * the inherit-tree callback.
     */
    private static final String CURRENT_TYPE = "current_type";
    /**
     * Page-cache key for the id of the last clicked tree node, which tabSelected and search reuse
     * as the unit filter.
     */
    private static final String CURRENT_NODE = "current_node";
    private static final String STATUS = "status";
    private static final String PAGETYPE = "pagetype";
    protected static final String Key_TreeSearch = "searchap";
    private static final String Key_Search = "search";
    /**
     * Page-cache key for the last grid search text, so a later tab switch keeps the same filter.
     */
    private static final String CacheId_SearchText = "searchText";

    private static final String OBJECT = "object";
    private static final String PAGE = "page";
    private static final String REPORT = "report";
    private static final String PARAMETER = "parameter";
    private static final String LAYOUT = "layout";
    protected static final String FORMID= "formid";
    private static final String ENTITYID = "entityid";
    /**
     * Row field holding 1 or 0; the package-data listener in initialize reads it to decide which
     * collect item to hide.
     */
    private static final String COLLECTED = "iscollected";

    private static final String KEY_BTN_REPORT = "btnreport";
    private static final String KEY_TAB_OBJECT = "tabobject";
    private static final String KEY_TAB_DEVPAGE = "tabdevpage";
    private static final String KEY_TAB_PARAM = "tabparam";
    private static final String KEY_TAB_REPORT = "tabreport";
    private static final String KEY_TAB_LAYOUT = "tablayout";
    private static final String KEY_TABAP = "tabap";
    private static final String CARD_VIEW = "cardview";
    private static final String LIST_VIEW = "listview";

    private static final String BIZAPPID = "bizappid";
    private static final String BIZAPP = "bizapp";
    private static final String BIZPAGE = "bizpage";
    private static final String BIZUNIT = "bizunit";
    private static final String PARENTID = "parentid";
    private static final String MASTERID = "masterid";

    private static final String BIZCLOUDNUMBER = "bizcloudnumber";
    private static final String BIZCLOUDID = "bizcloudid";

    /**
     * Action id of the app edit modal's close callback, matched in closedCallBack to reload the
     * header.
     */
    private static final String APPWINDOWCLOSE = "appWindowClose";

    private static final String COLLECT = "collect";
    private static final String CANCEL_COLLECT = "cancel_collect";
    private static final String Key_SourcePage = "sourcepage";
    private static final String Key_SourcePage_ID = "sourcepageid";
    private static final String MAINPAGE = "MainPage";
    private static final String BIZAPPTYPE = "bizapptype";
    private static final String BIZAPPPARENTID = "bizappparentid";
    /**
     * Id of the tree's "All" root node and the page type of the object tab; queryFormDesignMeta
     * treats a node id of "0" as no unit filter.
     */
    private static final String ZERO = "0";
    /**
     * Last tree built by buildTreeNode, which assigns it on every call, including its early
     * returns; loadAppDetail reads it directly, so getRootNode or buildTreeNode must have run
     * first.
     */
    private TreeNode rootNode;
    /**
     * Registers this plugin on the tab container, tree, both search boxes and the grid, and adds a
     * formatter for the grid's operation column; the keys must match controls on the form or the
     * casts and calls fail.
     */
    @Override
    public void initialize() {
        super.initialize();
        Tab tabap = this.getView().getControl(KEY_TABAP);
        tabap.addTabSelectListener(this);

        TreeView treeView = this.getView().getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);

        Search search = (Search)this.getControl(Key_Search);
        search.addEnterListener(this);

        // Both view switches get click events, but click only reacts to CARD_VIEW.
        this.addClickListeners(new String[]{LIST_VIEW,CARD_VIEW});

        Search treeSearch = (Search)this.getControl(Key_TreeSearch);
        treeSearch.addEnterListener(this);

        EntryGrid entryGrid =  this.getView().getControl(TREEENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        // 列表中数据绑定
        entryGrid.addDataBindListener(this);
        // Runs when grid cells are packaged for the client; for the column "operationcolumnap" it
        // hides the collect item on rows whose iscollected is true and the cancel-collect item on
        // rows where it is false, so a row offers only the action that matches its state.
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn && "operationcolumnap".equals(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> opItems = (List<OperationColItem>) pkEvent.getFormatValue();
                boolean iscollected = pkEvent.getRowData().getBoolean(COLLECTED);
                for (OperationColItem item : opItems) {
                    // 收藏则隐藏收藏按钮
                    if (iscollected && COLLECT.equals(item.getOperationKey())) {
                        item.setVisible(false);
                    }
                    // 未收藏则隐藏取消收藏按钮
                    if (!iscollected && CANCEL_COLLECT.equals(item.getOperationKey())) {
                        item.setVisible(false);
                    }

                }
            }
        });

    }

    /**
     * Cancels opening with a message unless the user has view permission for the fixed permission
     * item id passed here; the null first argument is handed to the permission check unchanged.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //前置校验单据查看权限
        boolean isHasPermisson = DevpPermissionUtils.hasBizPageViewPermission(null,
                "47150e89000000ac");
        if(!isHasPermisson){
            e.setCancelMessage(ResManager.loadKDString("请添加业务对象的查询权限。", "EcologyAppDetailPlugin_14", "bos-devportal-new-plugin"));
            e.setCancel(true);
        }
    }

    /**
     * Order matters: the app cache is cleaned before appInfo reads metadata, and getRootNode
     * builds the tree before loadAppDetail dereferences rootNode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 清除缓存数据
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        AppMetaServiceHelper.cleanAppMetaCache(bizAppId);
        // 节点类型
        String type = (String)this.getView().getFormShowParameter().getCustomParam("pageType");

        // 应用执行方法：appInfo()展示应用基本信息、buildTreeNode()展示树、loadAppDetail()展示列表和收藏功能
        appInfo();
        // getFunction, called through buildTreeNode, also caches the app type, parent id and the
        // MainPage node id as a side effect.
        TreeNode root = getRootNode();
        TreeView treeView = this.getView().getControl(TREEVIEW );
        treeView.addNode(root);
        // The default "0" is cached when no non-blank pageType parameter is passed, so later
        // handlers that read CURRENT_TYPE always see a type.
        String pageType = "0";
        if (StringUtils.isNotBlank(type)){
            pageType = type;
        }
        this.getPageCache().put(CURRENT_TYPE, pageType);
        // An absent isTabActive parameter counts as false, so this call only focuses the tree node
        // and neither activates a tab nor marks a target page.
        boolean isTabActive = this.getView().getFormShowParameter().getCustomParam("isTabActive") == null ? false : (Boolean)this.getView().getFormShowParameter().getCustomParam("isTabActive") ;
        this.loadAppDetail(isTabActive);
    }

    /**
     * Reruns loadAppDetail with tab activation forced, so the tab for the pageType parameter is
     * activated and the target unit and page are marked after data is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.loadAppDetail(true);
    }


    /**
     * Click 事件，功能尚未开发完成，提示后续使用
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case CARD_VIEW:
                this.getView().showConfirm(ResManager.loadKDString("功能开发中，敬请期待。","EcologyAppDetailPlugin_15",
                        "bos-devportal-new-plugin"), MessageBoxOptions.OK);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the bizunitid and bizPageId parameters only when a non-blank pageType parameter is
     * present; otherwise the root node "0" is focused and no page is marked. For example, pageType
     * "2", bizunitid "U1" and no bizPageId focuses node U1, activates the report tab and clicks U1
     * without selecting a row.
     */
    private void loadAppDetail(boolean isTabActive) {

        String bizUnitId = "0";
        String bizPageId = "";
        String pageType = "";
        if (StringUtils.isNotBlank((String)this.getView().getFormShowParameter().getCustomParam("pageType"))){
             pageType = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
            if (StringUtils.isNotBlank((String) this.getView().getFormShowParameter().getCustomParam("bizunitid"))){
                bizUnitId = (String)this.getView().getFormShowParameter().getCustomParam("bizunitid");
            }
            if (StringUtils.isNotBlank((String) this.getView().getFormShowParameter().getCustomParam("bizPageId"))){
                bizPageId = (String)this.getView().getFormShowParameter().getCustomParam("bizPageId");
            }
        }
        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        // Looks the unit up in the tree held by rootNode, so the tree must be built before this
        // method runs.
        TreeNode node = rootNode.getTreeNode(bizUnitId, 10);
        treeView.focusNode(node);
        // tabActive runs before markTargetPage so its activerByServer flag is already set when the
        // tab changes, and the node click in markTargetPage then renders with the type held in
        // CURRENT_TYPE.
        if (isTabActive){
            tabActive(pageType);
            markTargetPage(bizUnitId,bizPageId);
        }
    }


    /**
     * 构建节点
     *
     * @param searchText 搜索目录名称
     * @return kd.bos.entity.tree.TreeNode
     */
    public TreeNode buildTreeNode(String searchText) {
        // 应用id
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        // 根级节点
        TreeNode root = new TreeNode();
        root.setId(ZERO);
        root.setText(ResManager.loadKDString("全部", "EcologyAppDetailPlugin_13", BOS_DEVPORTAL_NEW_PLUGIN));
        root.setParentid("");
        root.setIsOpened(true);
        // Assigned before any early return so loadAppDetail and markTargetPage always find the
        // latest root, even when it has no children.
        rootNode = root;
        // Without an app id the tree is only the root node.
        if (StringUtils.isBlank(bizAppId)) {
            return root;
        }

        // 获取所有目录节点
        Map<String, TreeNode> nodes = getFunction(bizAppId, searchText);
        if (nodes.isEmpty()) {
            return root;
        }

        // 将section放入根节点
        for (Map.Entry<String, TreeNode> entry : nodes.entrySet()) {
            TreeNode node = entry.getValue();
            TreeNode parentNode = nodes.get(node.getParentid());
            // 找不到父节点的目录放入根节点
            if (parentNode != null) {
                parentNode.addChild(node);
            } else {
                root.addChild(node);
            }
        }
        return root;
    }

    /**
     * Builds the tree without search text only on first use; tree searches replace rootNode
     * directly through buildTreeNode.
     */
    private TreeNode getRootNode() {
        if (rootNode == null) {
            rootNode =  buildTreeNode(null);
        }
        return rootNode;
    }

    /**
     * 获取所有目录节点
     * @param appId 应用id
     * @param searchText 按名称过滤目录的文本
     * @return 目录id到节点的映射
     */
    private Map<String,TreeNode> getFunction(String appId,String searchText){
        // 获取应用元数据信息
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        String devType = appMetadata.getDevType();
        String parentId = appMetadata.getParentId();

        // 缓存应用相关属性
        this.getPageCache().put(BIZAPPTYPE, devType);
        this.getPageCache().put(BIZAPPPARENTID, parentId);

        // 应用中的所有目录目录节点
        List<AppFunctionPacketElement> functionPackets = new ArrayList<>(16);
        functionPackets.addAll(appMetadata.getAppFunctionPackets());
        // 按目录节点排序
        Collections.sort(functionPackets, new Comparator<AppFunctionPacketElement>() {
            public int compare(AppFunctionPacketElement o1, AppFunctionPacketElement o2) {
                if (o1.getSeq() < o2.getSeq()) {
                    return -1;
                } else if (o1.getSeq() == o2.getSeq()) {
                    return 0;
                }
                return 1;
            }
        });

        // Insertion order is kept so the caller links nodes in seq order.
        Map<String,TreeNode> nodes = new LinkedHashMap<String,TreeNode>(functionPackets.size());
        // 遍历所有目录节点
        for (AppFunctionPacketElement function : functionPackets) {
            TreeNode node = new TreeNode();
            String nodeId = function.getId();
            node.setId(nodeId);
            node.setText(function.getName().getLocaleValue());
            node.setParentid(function.getParentId());
            // 默认首页，缓存首页目录ID，业务单元默认选中第一个节点（首页）
            if (StringUtils.equals(MAINPAGE, function.getNumber())) {
                this.getPageCache().put(MAINPAGE, nodeId);
                this.getPageCache().put("bizUnitId", nodeId);
            }
            // 模糊查询重置树形结构
            if (StringUtils.isNotBlank(searchText) && !StringUtils.contains(node.getText(), searchText)) {
                continue;
            }
            nodes.put(nodeId, node);
        }
        return nodes;
    }

    /**
     * 打开编辑界面
     * @param status 打开状态
     */
    private void openAppEditWindow(String status) {
        boolean isHasPermisson = false;
        String bizAppId = (String)this.getView()
                .getFormShowParameter().getCustomParam(BIZAPPID);
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizCloudId = appMeta.getBizCloudID();
        if("EDIT".equals(status)){
            isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(),
                    "4715a0df000000ac");
        }
        if(!isHasPermisson){
            this.getView().showMessage(
                    ResManager.loadKDString("没有权限，请添加权限后再试。", "BizAppListPlugin_37", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        // A missing cloud record leaves the cloud number as an empty string in the modal's
        // parameters.
        DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", NUMBER);
        String bizCloudNumber = cloud == null ? "" : cloud.getString(NUMBER);
        // 弹出应用窗口
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bos_devportal_app_layout");
        parameter.setCustomParam(BIZCLOUDID, bizCloudId);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZCLOUDNUMBER, bizCloudNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if("EDIT".equals(status)){
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCaption(ResManager.loadKDString("修改应用", "BizAppListPlugin_39", BOS_DEVPORTAL_PLUGIN));
            parameter.setPkId(bizAppId);
        }

        // The close callback id APPWINDOWCLOSE makes closedCallBack reload the header once the
        // modal closes.
        CloseCallBack callBack = new CloseCallBack(this,APPWINDOWCLOSE);
        parameter.setCloseCallBack(callBack);
        this.getPageCache().put(BIZCLOUDID, bizCloudId);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        if(APPWINDOWCLOSE.equals(e.getActionId())){
            // 弹窗关闭之后，Form重新加载一遍应用信息
            appInfo();
        } else if ("viewPageInheritTree_close".equals(e.getActionId()) && e.getReturnData() != null) {
            handleViewPageInheritTreeCallBack(e);
        }
    }

    // 处理继承关系的回执
    private void handleViewPageInheritTreeCallBack(ClosedCallBackEvent e) {
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        String bizUnitId = (String) returnData.get("bizunitid");
        String bizAppId = (String) returnData.get("bizappid");
        String bizPageId = (String) returnData.get("bizpageid");
        String pageType = this.getPageCache().get(CURRENT_TYPE);
        if (StringUtils.isBlank(pageType)) {
            pageType = PageType.EntityObject.getValue();
        }
        MyAppUtils.showAppDetail(this.getView(), bizAppId, bizUnitId, bizPageId, pageType);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String formId = getSelectForm();
        if((args.getSource()) instanceof Donothing){
            Donothing operate = (Donothing)(args.getSource());
            String key = operate.getOperateKey();
            switch (key) {
                // Both keys go to collectPage, which decides the direction from the shortcut table
                // rather than from the key.
                case COLLECT:
                case CANCEL_COLLECT:
                    this.collectPage(formId);
                    break;
                case "showentity":
                    GotoDesignerUtils.gotoDesigner(PageType.EntityObject.getValue(), this.getView(), formId);
                    break;
                case "showpage":
                    GotoDesignerUtils.gotoDesigner(PageType.Page.getValue(), this.getView(), formId);
                    break;
                case "viewinherittree":
                    ViewInheritTree(formId);
                    break;
                default:
                    break;
            }

        }
    }

    // 查看继承关系
    private void ViewInheritTree(String formId) {
        FormShowParameter showInheritParameter = new FormShowParameter();
        showInheritParameter.getOpenStyle().setShowType(ShowType.Modal);
        showInheritParameter.setFormId("devpn_pageinheritview");
        showInheritParameter.setCustomParam("formId", formId);
        CloseCallBack inheritCallBack = new CloseCallBack(this,"viewPageInheritTree_close");
        showInheritParameter.setCloseCallBack(inheritCallBack);
        this.getView().showForm(showInheritParameter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        //切换左侧树的目录，数据同时切换
        String nodeId = (String)evt.getNodeId();
        this.getPageCache().put(CURRENT_NODE, nodeId);
        String currentNode = this.getPageCache().get(CURRENT_TYPE);
        List<String> collectForm = this.getCollectForm();
        this.renderEntryEntity(currentNode, bizAppId, nodeId, collectForm,"");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String pageType = this.getPageCache().get(CURRENT_TYPE);
        String formId = null;
        if (StringUtils.isBlank(pageType)){
            pageType = PageType.EntityObject.getValue();
        }
        //分别获取不同类型的formid
        if (SOURCEPAGE.equals(evt.getFieldName())){
            formId = (String)getModel().getValue(Key_SourcePage_ID, evt.getRowIndex());
        }else {
            formId = (String) getModel().getValue(FORMID);
            String row_formId = (String) getModel().getValue(FORMID, evt.getRowIndex());
            formId = row_formId != null ? row_formId : formId;
        }
        GotoDesignerUtils.gotoDesigner(pageType, this.getView(),formId);
    }

    /**
     * 查询frm表单元数据（0,1000条）
     * @param start 起始行
     * @param limit 最大行数
     * @param qFilters 表单过滤条件
     * @param orderBy 排序字段
     * @param nodeId 业务单元id，为空或0时不按业务单元过滤
     * @return 表单id到表单信息的映射
     */
    private Map<String,DynamicFormInfo> queryFormDesignMeta(int start, int limit,
                                                            List<QFilter> qFilters,String orderBy,String nodeId){
        // Stays null when no unit is selected, so the relation query then runs without a filter.
        QFilter[] UnitRelFormFilters = null;
        // 未选择节点时，id初始化为0
        if (StringUtils.isBlank(nodeId)) {
            nodeId = ZERO;
        }
        // 节点不为0时按业务单元过滤
        if(!ZERO.equals(nodeId)) {
            QFilter unitRelFormFilter = new QFilter(BIZUNIT, "=", nodeId);
            UnitRelFormFilters = new QFilter[] {unitRelFormFilter};
        }
        String unitrelformFields = BIZAPP + ',' + BIZUNIT + ',' + "form";
        String formFields = "id,number,modeltype,parentid,masterid,bizappid,bizappid.bizcloud," +
                "modifierid,modifydate,name,basedatafield,enable,type,isv";
        Map<String, DynamicFormInfo> map = new LinkedHashMap<String, DynamicFormInfo>(10);
        // try-with-resources closes all three DataSets, including the joined result, when the
        // block ends or throws.
        try(DataSet formMetaDataSet = ORM.create().queryDataSet(
                BOS_DEVPN_FORMMETA, BOS_DEVPN_FORMMETA, formFields,
                qFilters.toArray(new QFilter[qFilters.size()]),orderBy, start, limit);
            DataSet unitRelFormDataSet = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
                    "bos_devportal_unitrelform",
                    unitrelformFields,
                    UnitRelFormFilters, "form asc");
            // 将两张表根据单元和表单id连接
            DataSet result = unitRelFormDataSet.join(formMetaDataSet, JoinType.INNER)
                    .on("form", "id")
                    .select(new String[] {BIZUNIT,"form"},
                            new String[] {"id","number",MODELTYPE,PARENTID,MASTERID,
                                    BIZAPPID,"bizappid.bizcloud","modifierid",MODIFYDATE,
                                    NAME,"basedatafield","enable","type", "isv"})
                    .finish().orderBy(new String[] {orderBy}); ) {

            // A form linked to several units yields several joined rows; map.put keeps the first
            // position but the values of the last row, so its bizUnitId is that of the last row.
            result.forEach(rs->{
                String id = rs.getString("id");
                String number = rs.getString(NUMBER);
                String modelType = rs.getString(MODELTYPE);
                String parentId = rs.getString(PARENTID);
                String masterId = rs.getString(MASTERID);
                String bizappId = rs.getString(BIZAPPID);
                String modifierId = rs.getString("modifierid");
                String modifyDateStr = rs.getString(MODIFYDATE);
                String entityId = rs.getString("basedatafield");
                Date modifyDate = null;
                // The modify date string is parsed in the current user's time context; any parse
                // failure is rethrown as KDBizException with the same message and aborts the whole
                // query.
                try {
                    modifyDate = TimeServiceHelper.parseUserTime(modifyDateStr, RequestContext.get().getCurrUserId());
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
                String name = rs.getString(NAME);
                String bizCloudId = rs.getString("bizappid.bizcloud");
                String bizUnitId = rs.getString(BIZUNIT);
                String typeStr = rs.getString("type");
                String enableStr = rs.getString("enable");
                String isv = rs.getString("isv");
                // A blank enable or type value defaults to 0; a non-numeric value makes
                // Integer.parseInt throw.
                int enable = StringUtils.isBlank(enableStr) ? 0 : Integer.parseInt(enableStr);
                int type = StringUtils.isBlank(typeStr) ? 0 : Integer.parseInt(typeStr);

                DynamicFormInfo info = new DynamicFormInfo(number, name, modelType, bizappId, modifierId, modifyDate);
                info.setFormId(id);
                info.setBizCloud(bizCloudId);
                // The source page is the master id when present, otherwise the parent id; for
                // example masterId blank and parentId "P1" gives "P1".
                info.setSourcePage(StringUtils.isBlank(masterId)? parentId:masterId);
                info.setBizUnitId(bizUnitId);
                // Starts as not collected here; the grid's collected flag is worked out later in
                // renderRow from the user's collect list.
                info.setCollect("0");
                info.setMasterid(masterId);
                info.setEntityId(entityId);
                info.setType(type);
                info.setEnable(enable);
                info.setIsv(isv);

                map.put(id, info);
            });

        }
        return map;
    }
    /**
     * 展示应用信息
     */
    private void appInfo() {
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        if(StringUtils.isBlank(bizAppId)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "=", bizAppId);
        QFilter[] filter = new QFilter[] { qFilter };
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVPORTAL_BIZAPP, filter);

        String domainUrl = UrlService.getDomainContextUrl();
        String image = bizApp.getString("image");
        // Prefixes a slash so the domain URL and image path join with one separator, for example
        // "img/a.png" becomes "/img/a.png".
        if(StringUtils.isNotBlank(image) && !image.startsWith("/")) {
            image = "/" +image;
        }

        String name = bizApp.getString(NAME);
        bizApp.getString("description");
        bizApp.getString(NUMBER);
        bizApp.getDynamicObject("bizcloud").getString(NAME);
        bizApp.getBoolean("alluserapp");
        String dbRoute = bizApp.getString("dbroute");
        getRouteName(dbRoute);
        // 申请部署状态
        deployStatuStyle();

        IImage imageLabel = this.getControl("imageap");
        imageLabel.setUrl(domainUrl + image);

        labelInfo("namelabelap", name);
    }

    private void labelInfo(String key, String value) {
        Label label = (Label) this.getControl(key);
        label.setText(value);
    }

    // 控制部署提示
    private void deployStatuStyle() {
        String bizappId = (String)this.getView().getFormShowParameter().getCustomParam("bizappId");
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizappId,false);
        if("2".equals(metadata.getAppElement().getDeployStatus())) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "deploystatusenable" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "deploystatusdisable" });
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "deploystatusenable" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "deploystatusdisable" });
        }
    }
    /**
     * Returns the display name of the database instance whose number equals dbRoute, or dbRoute
     * itself when no instance in the list matches.
     */
    private String getRouteName(String dbRoute) {
        JSONArray dbInstanceList = DevportalUtil.getDbInstanceList();
        for (Object route : dbInstanceList) {
            JSONObject db = (JSONObject)route;
            String dbNumber = db.getString(NUMBER);
            if (dbRoute.equals(dbNumber)) {
                return db.getString(NAME);
            }
        }
        return dbRoute;
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {

        //do nothing
    }

    /**
     * Maps the chosen tab to a page type, re-renders the grid with the cached node and search
     * text, adjusts the columns and only then caches the new type. When tabActive has set
     * activerByServer, the flag is removed and the event is ignored, so an activation started by
     * the server does not render twice.
     */
    public void tabSelected(TabSelectEvent evt) {
        String activerByServer = this.getPageCache().get("activerByServer");
        if (StringUtils.isNotBlank(activerByServer) && "true".equals(activerByServer)) {
            this.getPageCache().remove("activerByServer");
            return;
        }
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        // The object tab and any unknown tab key both keep type "0".
        String pageType = ZERO;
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
                break;
        }

        String nodeId = this.getPageCache().get(CURRENT_NODE);
        String searchText = this.getPageCache().get(CacheId_SearchText);
        this.renderEntryEntity(pageType, bizAppId, nodeId,getCollectForm(), searchText);
        this.showOperationCol(pageType);
        this.getPageCache().put(CURRENT_TYPE, pageType);
    }

    /**
     * Clicks and focuses the given unit node in the tree, then selects the grid row whose formid
     * equals bizPageId; the lookup uses the rows the model holds at that moment and passes -1 to
     * selectRows when none matches.
     */
    protected void markTargetPage(String bizUnitId,String bizPageId) {
        if (StringUtils.isNotBlank(bizUnitId)) {
            TreeView tView = (TreeView) this.getControl(TREEVIEW);
            tView.treeNodeClick("0",bizUnitId);
            TreeNode node =  getRootNode().getTreeNode(bizUnitId, 10);
            tView.focusNode(node);
        }
        if (StringUtils.isNotBlank(bizPageId)) {
            TreeEntryGrid grid = (TreeEntryGrid) this.getControl(TREEENTRYENTITY );
            int rowIndex = findRowById(bizPageId);
            grid.selectRows(rowIndex);
        }
    }

    /**
     * Linear scan returning the first row whose formid equals the given id, or -1; formId must not
     * be null.
     */
    private int findRowById(String formId) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY );
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject info = (DynamicObject) entryEntity.get(i);
            if (formId.equals(info.getString(FORMID))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void search(SearchEnterEvent e) {
        Search search = (Search) e.getSource();
        if (StringUtils.equals(Key_Search, search.getKey())) {
            String searchText = e.getText();
            this.getPageCache().put(CacheId_SearchText, searchText);
            String currNodeId = this.getPageCache().get(CURRENT_NODE);
            String pageType = this.getPageCache().get(CURRENT_TYPE);

            String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
            List<String> collectForm = this.getCollectForm();
            this.renderEntryEntity(pageType, bizAppId, currNodeId, collectForm, searchText);
        } else if (StringUtils.equals(Key_TreeSearch, search.getKey())) {
            rootNode = buildTreeNode(e.getText());
            TreeView tree = (TreeView) this.getControl(TREEVIEW);
            tree.updateNode(rootNode);
        }
    }

    /**
     * 收藏/取消收藏
     */
    private void collectPage(String formId) {
        Long userId = RequestContext.get().getCurrUserId();
        // The app id comes from the form's own app; when none is found the filter and the new row
        // carry a null app id.
        DynamicObject app = BizAppServiceHelp.getBizAppByFormID(formId);
        String appId = null;
        if(app != null) {
            appId = app.getString("id");
        }
        QFilter qFilter = new QFilter(BIZAPP, "=", appId);
        QFilter qFilter1 = new QFilter("user", "=", userId);
        QFilter qFilter2 = new QFilter(BIZPAGE, "=", formId);
        QFilter[] qFilters = new QFilter[] { qFilter, qFilter1, qFilter2 };
        // 收藏状态，默认为0,0：取消收藏，1：收藏
        int iscollected = 0;

        // 判断收藏表中是否存在此单据，存在则取消收藏
        boolean isCollect = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, qFilters);
        if(isCollect) {
            // queryOne returns one matching row, and only its id is deleted even if more rows
            // match.
            String pkId = QueryServiceHelper.queryOne(BOS_DEVPORTAL_SHORTCUT, "id", qFilters).getString("id");
            String[] pkIds = new String[] {pkId};
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
            DeleteServiceHelper.delete(entityType, pkIds);
        }else {
            // 不存在则创建，应用id，用户id，表单id并加入收藏数据库
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_SHORTCUT);
            object.set(BIZAPP,appId);
            object.set("user", userId);
            object.set(BIZPAGE, formId);
            DynamicObject[] collect = new DynamicObject[] {object};
            SaveServiceHelper.save(collect);
            // 收藏完之后改变收藏状态
            iscollected = 1;
        }

        // 收藏后出现取消收藏按钮，反之亦然，并刷新当前行
        EntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        List<String> opeIds = new ArrayList<String>();
        // After collecting, iscollected is 1 and COLLECT is hidden; after cancelling, it is 0 and
        // CANCEL_COLLECT is hidden.
        if (iscollected == 1){
            opeIds.add(COLLECT); // hideOperateItems方法的参数是要隐藏的选项的key值的集合
            // 收藏成功提示
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("收藏成功。", "EcologyAppDetailPlugin_16", "bos-devportal-new-plugin"));
        }else{
            opeIds.add(CANCEL_COLLECT);
            // 取消收藏成功提示
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("收藏已取消。", "EcologyAppDetailPlugin_17", "bos-devportal-new-plugin"));
        }
        // Works on the grid's current row, so the operation is assumed to have been triggered from
        // that row.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);
        this.getModel().setValue(COLLECTED, iscollected, rowIndex);
        treeEntryGrid.hideOperateItems("operationcolumnap", rowIndex, opeIds);
        // 局部刷新
		this.getView().updateView(TREEENTRYENTITY, rowIndex);
    }

    /**
     * Counts the app's forms per category for the unit and search text and writes each count into
     * its tab caption, such as the page tab showing 3 when three page forms match.
     */
    private void listBoxInfo(String bizUnitId, String searchText) {
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam(BIZAPPID);

        Map<String, Integer> map = getCount(bizAppId, bizUnitId, searchText);

        Integer object = map.get(OBJECT);
        Integer page = map.get(PAGE);
        Integer report = map.get(REPORT);
        Integer param = map.get(PARAMETER);
        Integer layout = map.get(LAYOUT);

        updateTabName(KEY_TAB_OBJECT,
                ResManager.loadKDString("业务对象(%s)", "EcologyAppDetailPlugin_18", BOS_DEVPORTAL_NEW_PLUGIN,object));
        updateTabName(KEY_TAB_DEVPAGE,
                ResManager.loadKDString("页面(%s)", "EcologyAppDetailPlugin_19",BOS_DEVPORTAL_NEW_PLUGIN,page));
        updateTabName(KEY_TAB_REPORT,
                ResManager.loadKDString("报表(%s)", "EcologyAppDetailPlugin_20",BOS_DEVPORTAL_NEW_PLUGIN,report));
        updateTabName(KEY_TAB_PARAM,
                ResManager.loadKDString("参数(%s)", "EcologyAppDetailPlugin_21",BOS_DEVPORTAL_NEW_PLUGIN,param));
        updateTabName(KEY_TAB_LAYOUT,
                ResManager.loadKDString("布局(%s)", "EcologyAppDetailPlugin_22",BOS_DEVPORTAL_NEW_PLUGIN,layout));
    }

    /**
     * Builds the metadata patch {"text": {"zh_CN": name}}, so only the zh_CN caption of the tab is
     * replaced.
     */
    private void updateTabName(String key, String name) {
        Map<String, Object> map = new HashMap<String, Object>(1);
        Map<String, Object> nameMap = new HashMap<String, Object>(1);
        nameMap.put("zh_CN", name);
        map.put("text", nameMap);
        this.getView().updateControlMetadata(key, map);
    }

    /***
     * 获取每种单据类型的数量
     * @param bizAppId 应用id
     * @param bizUnitId 业务单元id
     * @param searchText 查询文本
     * @return 各页签类型对应的数量
     */
    private Map<String, Integer> getCount(String bizAppId, String bizUnitId, String searchText) {
        // 定义模型类型数量
        Integer object = 0;
        Integer page = 0;
        Integer report = 0;
        Integer parameter = 0;
        Integer layout = 0;
        List<String> objectType = DevportalModelTypes.getModelTypesByType(PageType.EntityObject.getValue());
        List<String> pageType = DevportalModelTypes.getModelTypesByType(PageType.Page.getValue());
        List<String> reportType = DevportalModelTypes.getModelTypesByType(PageType.Report.getValue());
        List<String> paraType = DevportalModelTypes.getModelTypesByType(PageType.Parameter.getValue());
        List<String> commonTypes = DevportalModelTypes.getModelTypesByType(PageType.Common.getValue());
        List<String> layoutType = DevportalModelTypes.getModelTypesByType(PageType.LayOut.getValue());
        Map<String, Integer> map = new HashMap<String, Integer>(16);

        //填写过滤条件
        List<QFilter> filters = new ArrayList<QFilter>(10);
        // 查询除kingdee之外所有isv应用
        String isv = ISVService.getISVInfo().getId();
        // Excludes a fixed set of ISV values and the current ISV's own id from the counts.
        filters.add(new QFilter("isv", "not in", new String[]{"kingdee"," "}));
        // 查询非本软件公司isv
        filters.add(new QFilter("isv", "<>", isv));
        // 查应用
        filters.add(new QFilter(BIZAPPID, "=", bizAppId));
        //判断是否需要加入缺省过滤条件，通过参数传入也可
        if(StringUtils.isNotBlank(searchText)) {
            // Wraps the text as %text% so a form matches when its number or its name contains it.
            String searchContent = String.format("%s%s%s", "%", searchText, "%");
            QFilter f0 = new QFilter(NUMBER, "like", searchContent);
            f0.or(new QFilter(NAME, "like", searchContent));
            filters.add(f0);
        }
        // Counts cover at most the first 1000 metadata rows ordered by modify date.
        Map<String, DynamicFormInfo> forms = queryFormDesignMeta(0,1000,filters,MODIFYDATE,bizUnitId);
        // With no forms every category is put as 0, so callers always find all five keys.
        if(forms.isEmpty()) {
            map.put(OBJECT, object);
            map.put(PAGE, page);
            map.put(REPORT, report);
            map.put(PARAMETER, parameter);
            map.put(LAYOUT, layout);
            return map;
        }

        for (Map.Entry<String, DynamicFormInfo> entry : forms.entrySet()) {
            DynamicFormInfo value = entry.getValue();
            String modelType = value.getModelType();
            // 业务对象是构建单据对象时需要的类型
            if(objectType.contains(modelType)) {
                // 再判断是不是抽象对象
                if (commonTypes.contains(modelType)) {
                    // 判断formid和entityid相等的才是对象
                    if (value.getFormId().equals(value.getEntityId())) {
                        object++;
                    }
                } else {
                    object++;
                }
            }
            if(pageType.contains(modelType) && !commonTypes.contains(modelType)) {
                page++;
            }
            if(reportType.contains(modelType)) {
                report++;
            }
            if(paraType.contains(modelType)) {
                parameter++;
            }
            if(layoutType.contains(modelType)) {
                layout++;
            }
        }
        map.put(OBJECT, object);
        map.put(PAGE, page);
        map.put(REPORT, report);
        map.put(PARAMETER, parameter);
        map.put(LAYOUT, layout);
        return map;
    }

    /**
     * Returns null when the grid has no rows or no selected rows; otherwise it returns the formid
     * of the model's current row, not of the first selected row.
     */
    private String getSelectForm() {
        int entryRowCount = this.getModel().getEntryRowCount(TREEENTRYENTITY);
        int rowIndex = this.getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);
        EntryGrid grid = this.getView().getControl(TREEENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        if (entryRowCount==0 || selectRows.length==0) {
            return null;
        } else {
            return (String)this.getModel().getValue(FORMID, rowIndex);
        }
    }

    /**
     * 查询出当前登录用户在此应用收藏的表单
     * @return 收藏的表单id
     */
    private List<String> getCollectForm() {
        QFilter qFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        QFilter qFilter1 = new QFilter(BIZAPP, "=", bizAppId);
        QFilter[] qFilters = new QFilter[] { qFilter, qFilter1 };
        List<String> formList = new ArrayList<String>(10);

        // 收藏表中的页面字段
        String fields = BIZPAGE;
        Map<Object, DynamicObject> fromCache =
                BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_SHORTCUT, fields, qFilters);
        for (Map.Entry<Object, DynamicObject> entry : fromCache.entrySet()) {
            DynamicObject entryValue = entry.getValue();
            String formId = entryValue.getString(fields);
            formList.add(formId);
        }
        return formList;
    }

    /**
     *
     * @param pageType 页面类型 参考PageType
     * @param bizAppId 应用id
     * @param function 业务单元id
     * @param collectForm 收藏表单
     * @param searchText 查询文本
     */
    private void renderEntryEntity(String pageType,String bizAppId,String function,List<String> collectForm,String searchText){
        //更新页签数量
        listBoxInfo(function,searchText);
        //需要查询用户信息的用户id
        Set<Long> userIds = new HashSet<>(16);
        //需要查询源单据 id
        Set<String> parentIds = new HashSet<>(16);
        //要渲染的单据列表
        List<DynamicFormInfo> pageList = getPageList(pageType, bizAppId, function, searchText);
        int len = pageList.size();

        //不存在数据时 清空列表数据
        if (len == 0){
            this.getModel().deleteEntryData(TREEENTRYENTITY);
            this.getView().updateView(TREEENTRYENTITY);
            return;
        }
        for (DynamicFormInfo info:pageList){
            //收集修改人id
           if (StringUtils.isNotBlank(info.getModifier())) {
               // Modifier ids must be numeric; Long.parseLong throws otherwise.
               userIds.add(Long.parseLong(info.getModifier()));
           }
           //收集源页面id
           if (StringUtils.isNotBlank(info.getSourcePage())) {
               parentIds.add(info.getSourcePage());
           }
        }
        //清空需要渲染的实体
        this.getModel().deleteEntryData(TREEENTRYENTITY);

        MainEntityType userDt = EntityMetadataCache.getDataEntityType(BOS_USER);
        MainEntityType formDt = EntityMetadataCache.getDataEntityType(BOS_DEVPN_FORMMETA);
        // Both maps are keyed by id; users are later looked up with Long.parseLong of the modifier
        // and source forms with the source page string.
        Map<Object, DynamicObject> users = BusinessDataReader.loadFromCache(userIds.toArray(), userDt);
        Map<Object, DynamicObject> forms = BusinessDataReader.loadFromCache(parentIds.toArray(), formDt);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, len);
        List<CellStyle> cellStyles = new ArrayList<>(len);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        int index = 0;
        long pid = 0L;
        for (DynamicFormInfo formInfo:pageList){
            DynamicObject row = entryEntity.get(index);
            renderRow(formInfo,row, pid, forms, users,collectForm,index,cellStyles,pageType);
            index++;
        }
        //刷新当前表单
        this.getView().updateView(TREEENTRYENTITY);

        EntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
        entryGrid.setCellStyle(cellStyles);

        this.showOperationCol(pageType);
    }

    /**
     *
     * @param formInfo 元数据列表
     * @param entry 要渲染的实体数据
     * @param pid
     * @param forms
     * @param users
     * @param collectPage
     * @param index
     * @param cellStyles
     * @param pageType
     */
    private void renderRow(DynamicFormInfo formInfo, DynamicObject entry, long pid, Map<Object, DynamicObject> forms, Map<Object, DynamicObject> users,
                           List<String> collectPage, int index, List<CellStyle> cellStyles, String pageType) {
        //编号
        entry.set(NUMBER, formInfo.getNumber());
        //名称
        entry.set(NAME, formInfo.getName());
        // 源页面
        if (StringUtils.isNotBlank(formInfo.getSourcePage())) {
            // The source column shows the source form's number when it was loaded and null
            // otherwise, while the source id is kept for hyperLinkClick.
            DynamicObject form = forms.get(formInfo.getSourcePage());
            entry.set(SOURCEPAGE, form == null ? null : form.get(NUMBER));
            entry.set(Key_SourcePage_ID, formInfo.getSourcePage());
        }
        //类型名称
        String modelType = formInfo.getModelType();

        // 根据表单类型显示相应的名称和标签
        entry.set(MODELTYPE, DevportalFormType.getFormType(modelType, pageType));
        // 端类型，移动或者pc
        String terminal = "pc";
		// Only these four model types are shown as mobile; this check differs from the "Mobile"
		// prefix check that getPageList uses for the client flag.
		if("MobileFormModel".equals(modelType)|| "MobileBillFormModel".equals(modelType)
				|| "MobUserGuideFormModel".equals(modelType) || "MobileListModel".equals(modelType)) {
			terminal = "mobile";
		}
        entry.set("terminal", terminal);
        //修改人
        entry.set(MODIFIER, StringUtils.isBlank(formInfo.getModifier())?
                null :users.get(Long.parseLong(formInfo.getModifier())));
        //修改日期
        entry.set(MODIFYDATE, formInfo.getModifyDate());
        //表单id
        entry.set(FORMID, formInfo.getFormId());
        //是否收藏
        entry.set(COLLECTED, collectPage.contains(formInfo.getFormId())? 1 : 0);

        // 状态
        int enable = formInfo.getEnable();
        entry.set(STATUS, enable);
        // Status 0 is drawn grey and any other value green.
        if (enable == 0) {
            cellStyles.add(genStyle(STATUS, index, "#b2b2b2"));
        } else {
            cellStyles.add(genStyle(STATUS, index, "#2ab277"));
        }
        //页面类型
        entry.set(PAGETYPE, pageType);
        //实体id
        entry.set(ENTITYID, formInfo.getEntityId());
    }

    /**
     * Builds a foreground color style for one cell, falling back to the green color when the given
     * color is blank.
     */
    private CellStyle genStyle(String key, int i, String foreColor) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(key);
        cellStyle.setRow(i);
        cellStyle.setForeColor(StringUtils.isBlank(foreColor) ? "#2ab277" : foreColor);
        return cellStyle;
    }
    /**
     * Queries up to 1000 forms of the app, with the same search and ISV filters as getCount, then
     * keeps those whose model type belongs to the page type. On the object tab a common type is
     * kept only when formId equals entityId, and on the page tab common types are dropped. Model
     * types starting with "Mobile" get client "1", all others "0".
     */
    private List<DynamicFormInfo> getPageList(String pageType, String bizAppId, String function, String searchText){
        //填写过滤条件
        List<QFilter> filters = new ArrayList<QFilter>(10);
        if(StringUtils.isNotBlank(searchText)) {
            String searchContent = String.format("%s%s%s", "%", searchText, "%");
            QFilter f0 = new QFilter(NUMBER, "like", searchContent);
            f0.or(new QFilter(NAME, "like", searchContent));
            filters.add(f0);
        }
        filters.add(new QFilter(BIZAPPID, "=", bizAppId));
        String isv = ISVService.getISVInfo().getId();
        filters.add(new QFilter("isv", "<>", isv));
        // 查询除kingdee之外所有isv应用
        filters.add(new QFilter("isv", "not in", new String[]{"kingdee"," "}));
        Map<String, DynamicFormInfo> metas =
                queryFormDesignMeta(0,1000,filters,MODIFYDATE,function);
        List<DynamicFormInfo> allForms = new ArrayList<>(metas.size());
        List<String> enableModelTypes = DevportalModelTypes.getModelTypesByType(pageType);
        List<String> commonTypes = DevportalModelTypes.getModelTypesByType(PageType.Common.getValue());
        for (Map.Entry<String, DynamicFormInfo> entry : metas.entrySet()) {
            DynamicFormInfo info = entry.getValue();
            String modelType = info.getModelType();
            if(!enableModelTypes.contains(modelType)) {
                continue;
            }
            // 对象页签且是抽象对象
            if(PageType.EntityObject.getValue().equals(pageType) && commonTypes.contains(modelType)) {
                // 只加入实体id和formid相等的抽象对象
                if(!info.getFormId().equals(info.getEntityId())) {
                    continue;
                }
            }
            // 页面页签不显示抽象对象
            if(PageType.Page.getValue().equals(pageType) && commonTypes.contains(modelType)) {
                    continue;
            }

            String client = "0";
            if (modelType.startsWith("Mobile")) {
                client = "1";
            }
            info.setClient(client);
            allForms.add(info);
        }
        return allForms;
    }




    /**
     * 设置操作列是否可见
     * @param pageType 查询页面的类型
     */
    private void showOperationCol(String pageType) {
        EntryGrid entryGrid = this.getView().getControl(TREEENTRYENTITY );
        if (ZERO.equals(pageType)) {
            entryGrid.setColumnProperty("operationcolumnap1", "vi", Boolean.TRUE);
        } else {
            entryGrid.setColumnProperty("operationcolumnap1", "vi", Boolean.FALSE);
        }

        String numberCaption = ResManager.loadKDString("对象编码", "EcologyAppDetailPlugin_23", BOS_DEVPORTAL_NEW_PLUGIN);

        String nameCaption = ResManager.loadKDString("对象名称", "EcologyAppDetailPlugin_24", BOS_DEVPORTAL_NEW_PLUGIN);
        switch (pageType) {
            case "1":
                numberCaption = ResManager.loadKDString("页面编码", "EcologyAppDetailPlugin_25", BOS_DEVPORTAL_NEW_PLUGIN);
                nameCaption = ResManager.loadKDString("页面名称", "EcologyAppDetailPlugin_26", BOS_DEVPORTAL_NEW_PLUGIN);
                break;
            case "2":
                numberCaption = ResManager.loadKDString("报表编码", "EcologyAppDetailPlugin_27", BOS_DEVPORTAL_NEW_PLUGIN);
                nameCaption = ResManager.loadKDString("报表名称", "EcologyAppDetailPlugin_28", BOS_DEVPORTAL_NEW_PLUGIN);
                break;
            case "3":
                numberCaption = ResManager.loadKDString("参数编码", "EcologyAppDetailPlugin_29", BOS_DEVPORTAL_NEW_PLUGIN);
                nameCaption = ResManager.loadKDString("参数名称", "EcologyAppDetailPlugin_30", BOS_DEVPORTAL_NEW_PLUGIN);
                break;
            case "5":
                numberCaption = ResManager.loadKDString("布局编码", "EcologyAppDetailPlugin_31", BOS_DEVPORTAL_NEW_PLUGIN);
                nameCaption = ResManager.loadKDString("布局名称", "EcologyAppDetailPlugin_32", BOS_DEVPORTAL_NEW_PLUGIN);
                break;
            case ZERO:
            default:
                break;
        }
        entryGrid.setColumnProperty(NUMBER, "header", numberCaption);
        entryGrid.setColumnProperty(NAME, "header", nameCaption);
    }

    /**
     * A blank type falls back to the entity object type value, and any type outside 0, 1, 2, 3 and
     * 5 keeps the object tab.
     */
    private void tabActive(String pageType) {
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
        // Set before activeTab so that tabSelected sees the flag, removes it and skips a second
        // render.
        this.getPageCache().put("activerByServer", "true");
        Tab tabap = this.getView().getControl(KEY_TABAP);
        tabap.activeTab(tabKey);
    }
}
