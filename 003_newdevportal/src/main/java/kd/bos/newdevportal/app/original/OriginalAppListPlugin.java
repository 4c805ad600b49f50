/*
 * Runs a developer-portal page that lists source apps (type "0") from the "kingdee" vendor, either
 * as a tree-style grid or as cards, filtered by a cloud tree on the left and by search boxes. A
 * request moves from an event handler (tree click, search, toolbar, card button, grid operation)
 * through getKDFilters and loadAppList to renderListEntry or renderCardEntry, which clear the
 * entry, rebuild its rows and push styles to the grid. The page cache holds the shared state
 * between requests: the current view ("0" list, "1" card), the focused cloud node, the serialized
 * tree and the app last acted on. Collect, enable/disable, extend, delete and preview read the
 * chosen app through getSelectAppId. Modal forms they open report back through closedCallBack,
 * which re-renders the page or restyles the current row.
 */
package kd.bos.newdevportal.app.original;

import com.alibaba.fastjson.JSONObject;
import com.cronutils.utils.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.devportal.bizobjext.DevpPermissionUtils;
import kd.bos.newdevportal.app.my.MyAppUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.url.UrlService;

/**
 * A form plugin that listens to tree, search, hyperlink, row and grid events, and keeps only the
 * cloud tree root as an instance field. Each handler reads view mode and selection from the page
 * cache and the model. A new plugin instance therefore rebuilds its tree through getRootNode when
 * it needs it.
 */
public class OriginalAppListPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener,
        HyperLinkClickListener, RowClickEventListener, EntryGridBindDataListener {

    private static final String TREEVIEWAP = "treeviewap";
    private static final String TREE_ENTRYENTITY = "treeentryentity";
    private static final String CARD_ENTRYENTITY = "entryentity";
    private static final String SEARCH = "search";
    private static final String SEARCHCLOUD = "searchcloud";
    private static final String NODES = "nodes";
    private static final String CURRENT_NODE = "current_node";
    protected static final String ISV_KINGDEE = "kingdee";
    /**
     * Has the same value as Num_ListView, so the checks against this constant on the CurrentView
     * cache entry act as "is list view" tests.
     */
    private static final String TYPE_ORIGINAL = "0";// 源应用
    private static final String TYPE = "type";

    private static final String ListView = "listview";
    private static final String CardView = "cardview";
    private static final String CurrentView = "current_view";
    private static final String LastView = "last_view";
    /**
     * Values stored under CurrentView in the page cache. setCurrViewStyle, refresh and the other
     * view checks compare against these strings.
     */
    private static final String Num_ListView = "0";
    private static final String Num_CardView = "1";
    // 虚拟的根节点
    private static final String RootNodeID = "0";

    // List模式下字段
    private static final String BIZAPPID = "bizappid";// 隐藏字段：业务应用id
    private static final String ID = "id";
    private static final String NUMBER = "number";// 编码
    private static final String NAME = "name";// 名称
    private static final String BIZ_CLOUD = "bizCloud";// 所属云
    private static final String BIZCLOUD = "bizcloud";
    private static final String ISV = "isv";// 开发商
    private static final String VERSION = "version";// 版本
    private static final String STATUS = "status";// 启/禁用状态
    /**
     * Deploy-status codes as they are read from the app's deploystatus field: 1 is disabled and 2
     * is enabled. A blank status is treated as 1 in handleRefreshAppPublish.
     */
    private static final int STATUS_DISABLE = 1;// 禁用
    private static final int STATUS_ENABLE = 2;// 启用
    private static final String EXTEND = "extend";
    private static final String Key_Collect = "collect";
    private static final String Key_Cancel_Collect = "cancel_collect";
    protected static final String Key_IsExtended = "isextended";
    private static final String IMAGE = "image";

    // 列表顶部标签
    private static final String BARITEM_REFRESH = "refresh";
    private static final String BARITEM_ENABLE = "enable";// 启用
    private static final String BARITEM_DISABLE = "disable";// 禁用

    // 卡片模式下字段
    private static final String CARDID = "cardid";// 卡片id
    private static final String CARDIMAGE = "cardimage";// 卡片图片
    private static final String CARDNAME = "cardname";// 卡片名称
    private static final String CARDNUMBER = "cardnumber";// 卡片编码
    private static final String CARDISV = "cardisv";// 卡片开发商
    private static final String CARDCLOUD = "cardcloud";// 卡片所属云
    private static final String VIEW = "viewicon";// 查看按钮
    private static final String VIEW_LABEL = "viewlabel";// 查看文本
    private static final String PREVIEW = "previewicon";// 预览按钮
    private static final String EXTENDICON = "extendicon";// 源应用列表扩展按钮icon
    private static final String PREVIEW_LABEL = "previewlabel";// 预览文本
    private static final String DELETEICON = "deleteicon";// 删除按钮
    private static final String COLLECTICON = "collecticon";// 收藏图标
    private static final String COLLECTLABEL = "collectlabel";// 收藏文本
    private static final String EXTEND_LABEL = "extendlabel";// 源应用列表扩展文本

    private static final String CARD_STATUS = "cardstatus";// 卡片状态
    private static final String CARD_DESC = "carddescription";

    protected static final String Key_CardIsExtended = "cardisextended";
    private static final String Key_CardDisabledTag = "disabledtag";
    private static final String Key_CardExtendTag = "extendmark";
    private static final String Key_CardOriginalTag = "originalmark";
    protected static final String Key_CardExtendedLabel = "extendedlabel";
    private static final String Key_CardExtendIcon = "extendicon";
    protected static final String Key_CardExtendedFlex = "extendedflex";
    protected static final String Key_CardToExtendFlex = "toextendflex";
    protected static final String Key_CardToExtendIcon = "toextendicon";
    protected static final String Key_CardToExtendLabel = "toextendedlabel";

    // pageCache缓存属性
    private static final String BIZAPPNUMBER = "bizappnumber";
    private static final String PAGEID = "pageId";
    private static final String BIZCLOUDID = "bizcloudid";
    private static final String JSESSIONID = "jsessionid";

    private static final String ISCOLLECTED = "iscollected";
    private static final String BIZPAGE = "bizpage";
    private static final String BIZAPP = "bizapp";

    private static final String APPID = "appid";
    private static final String DEPLOY_STATUS = "deploystatus";// 应用包状态
    private static final String DESCRIPTION = "description";

    // 回调id
    private static final String REFRESH_APPLIST_CALLBACK = "refreshapplistcallback";
    private static final String VIEW_CALLBACK = "viewcallback";

    // 收藏图标class
    private static final String FontClass_UnCollected = "kdfont kdfont-shoucang";
    private static final String FontClass_Collected = "kdfont kdfont-shoucangxuanzhong";
    // 收藏图标颜色
    private static final String FC_Collected = "#FF991C";// 已收藏
    private static final String FC_UnCollected = "#666";// 未收藏

    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String BOS_DEVN_ORI_APPDETAIL = "bos_devn_ori_appdetail";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String CURRENTVIEW_FC = "#3987ed";// 当前视图颜色
    private static final String OTHERVIEW_FC = "#999999";// 另外的视图颜色

    private static final String STATUS_DISENABLE_FC = "#999999";// 禁用颜色
    private static final String STATUS_ENABLE_FC = "#1BA854";// 启用颜色
    private static final String CARD_ENABLE_BC = " #ffffff";// 启用-卡片背景色
    private static final String CARD_DISENABLE_BC = "#f5f5f5";// 禁用-卡片背景色
    private static final String FONT_ENABLE_FC = "#666666";// 启用-字体色
    private static final String FONT_DISENABLE_FC = "#b2b2b2";// 禁用-字体色

    /**
     * Cached root of the cloud tree, set by every buildTreeNodes call. It is null until this
     * plugin instance builds the tree, so callers read it through getRootNode.
     */
    private TreeNode rootNode;

    /**
     * Registers every listener this plugin relies on. Click listeners are added for the view
     * switch and card buttons, and item listeners for the main toolbar. Enter listeners go on both
     * search boxes and node-click on the tree. The tree grid gets hyperlink, item-click and
     * data-bind listeners, and the card grid gets row clicks. Without these registrations the
     * matching override below is never called.
     */
    @Override
    public void initialize() {
        super.initialize();

        // 添加切换视图图标和文本点击事件
        addClickListeners(ListView, CardView, BARITEM_REFRESH, VIEW, EXTENDICON, VIEW_LABEL, PREVIEW, PREVIEW_LABEL,
                DELETEICON, COLLECTICON, COLLECTLABEL, EXTEND_LABEL, Key_CardExtendedLabel, Key_CardExtendIcon,
                Key_CardToExtendIcon, Key_CardToExtendLabel);
        // 工具栏按钮点击事件
        addItemClickListeners("tbar_main");

        // Both search controls share one search handler, which tells them apart by control key.
        TreeView tView = this.getControl(TREEVIEWAP);
        tView.addTreeNodeClickListener(this);
        Search search = this.getControl(SEARCH);
        search.addEnterListener(this);
        Search searchCloud = this.getControl(SEARCHCLOUD);
        searchCloud.addEnterListener(this);

        // The same plugin serves both grids; handlers decide which grid to use from the
        // CurrentView cache entry rather than from the event source.
        EntryGrid treeEntryGrid = this.getControl(TREE_ENTRYENTITY);
        treeEntryGrid.addItemClickListener(this);
        treeEntryGrid.addHyperClickListener(this);
        treeEntryGrid.addDataBindListener(this);

        // Only the card grid gets a row-click listener, so entryRowDoubleClick opens app details
        // from cards. The tree grid reaches details through its hyperlink column instead.
        EntryGrid cardEntryGrid = this.getControl(CARD_ENTRYENTITY);
        cardEntryGrid.addItemClickListener(this);
        cardEntryGrid.addHyperClickListener(this);
        cardEntryGrid.addRowClickListener(this);
        // 处理操作列，例如：收藏、取消收藏，扩展、已扩展，
        treeEntryGrid.addPackageDataListener((PackageDataEvent pkEvent) -> {
            // Runs as each operation cell is packaged and hides one of each pair of operation
            // items based on the row's flag. Example: a row whose iscollected is true hides
            // "collect" and shows "cancel_collect". A row whose isextended is false hides
            // "extended" and keeps "extend". Columns other than these two keys are left untouched.
            if (pkEvent.getSource() instanceof OperationColumn) {
                if ("collectoperation".equals(((OperationColumn) pkEvent.getSource()).getKey())) {
                    List<OperationColItem> opItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    // The flags read here are written by renderListRow when rows are built, and by
                    // collect_app and afterExtend after a toggle.
                    boolean iscollected = pkEvent.getRowData().getBoolean(ISCOLLECTED);
                    for (OperationColItem item : opItems) {
                        if (iscollected && Key_Collect.equals(item.getOperationKey())) {
                            item.setVisible(false);
                        }
                        if (!iscollected && Key_Cancel_Collect.equals(item.getOperationKey())) {
                            item.setVisible(false);
                        }
                    }
                } else if ("extendoperation".equals(((OperationColumn) pkEvent.getSource()).getKey())) {
                    List<OperationColItem> opItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    // isextended is set to 1 when the app id is in the extend-inherit path
                    // returned by MyAppUtils.
                    boolean isExtended = pkEvent.getRowData().getBoolean(Key_IsExtended);
                    for (OperationColItem item : opItems) {
                        if (isExtended && EXTEND.equals(item.getOperationKey())) {
                            item.setVisible(false);
                        }
                        if (!isExtended && "extended".equals(item.getOperationKey())) {
                            item.setVisible(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Refuses to open the page when the user lacks view permission for the fixed page id below. It
     * sets a localized cancel message and the cancel flag, so the form never reaches
     * afterCreateNewData.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 判断是否有查询权限
        String pageId = "47150e89000000ac";
        // A null app id is passed here, while delete() passes the form's own app id for its check.
        boolean isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(null, pageId);
        if (!isHasPermisson) {
            e.setCancelMessage(ResManager.loadKDString("请添加业务应用的查询权限。", "OriginalAppListPlugin_5",
                    BOS_DEVPORTAL_NEW_PLUGIN));
            e.setCancel(true);
        }
    }

    /**
     * First fill of the page. It builds and focuses the "all" root node, shows the card grid and
     * hides the list grid, renders cards for an optional cloud passed in by the caller, then
     * highlights a target app if one was passed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // buildTreeNodes also stores the root in the field and the serialized clouds in the page
        // cache, which getRootNode and markTargetPage depend on.
        TreeNode rootNode = buildTreeNodes(null);
        TreeView tView = this.getControl(TREEVIEWAP);
        tView.addNode(rootNode);
        // 默认根节点
        tView.focusNode(rootNode);
        getView().setVisible(false, TREE_ENTRYENTITY);
        getView().setVisible(true, CARD_ENTRYENTITY);
        // 切换列表卡片视图样式
        setCurrViewStyle(Num_CardView);
        // 应用中心跳转过来
        String bizCloudId = (String) this.getView().getFormShowParameter().getCustomParam("bizcloudId");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        // 加载卡片
        renderCardEntry(bizCloudId, "");
        // The card view is rendered before this cache entry is written. Storing "1" here is what
        // makes later refresh and markTargetPage calls treat the page as card view.
        this.getPageCache().put(CurrentView, Num_CardView);

        // markTargetPage runs after CurrentView is cached, so it searches the card rows by cardid.
        if (StringUtils.isNotBlank(bizAppId)) {
            // 页面标识目标云应用
            markTargetPage(bizCloudId, bizAppId);
        }
    }

    /**
     * Runs the same highlighting again after data binding, with the same custom parameters. Blank
     * parameters make markTargetPage do nothing.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String bizCloudId = (String) this.getView().getFormShowParameter().getCustomParam("bizcloudId");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        // 页面标识目标云应用
        markTargetPage(bizCloudId, bizAppId);
    }

    /**
     * Handles the Donothing operations bound to the tree grid's operation columns. Other operation
     * types fall through to the base class without extra work here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Donothing sources are handled, and the operation key decides which action runs. An
        // unknown key does nothing.
        if (args.getSource() instanceof Donothing) {
            Donothing source = (Donothing) args.getSource();
            String key = source.getOperateKey();
            switch (key) {
                case EXTEND:
                    extendApp();
                    break;
                // 查看源应用已有的扩展应用
                case "extended":
                    // The grid item "extended" opens the list of extension apps already built on
                    // the selected source app.
                    MyAppUtils.showExtendAppByMaster(this.getView(), getSelectAppId(), false);
                    break;
                case Key_Collect:
                case Key_Cancel_Collect:
                    // Collect and cancel share one toggle. collect_app checks the shortcut table
                    // itself to decide which way to go, so the pressed key is not used.
                    collect_app(getSelectAppId(), TREE_ENTRYENTITY);
                    break;
                default:
            }
        }
    }

    /**
     * Returns the cached tree root. If this instance has none yet, it rebuilds one from fresh
     * cloud data, and that rebuild also rewrites the serialized nodes in the page cache.
     */
    protected TreeNode getRootNode() {

        if (this.rootNode == null) {
            buildTreeNodes(null);
        }
        return this.rootNode;
    }

    /**
     * Wraps the given cloud nodes under a synthetic root with id "0" and the localized text "all".
     * Passing null loads all clouds through getCloudData. Each call replaces the cached root and
     * the NODES cache entry, so a filtered list from the cloud search also becomes the tree that
     * markTargetPage later searches.
     */
    private TreeNode buildTreeNodes(List<TreeNode> clouds) {

        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId(RootNodeID);
        root.setText(ResManager.loadKDString("全部", "OriginalAppListPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
        root.setIsOpened(true);
        // search() passes a possibly empty filtered list, which is kept as is; only null triggers
        // a full reload.
        if (clouds == null) {
            clouds = getCloudData();
        }
        root.setChildren(clouds);
        // 缓存树节点
        this.rootNode = root;
        // Only the child cloud list is serialized into the cache, not the root node itself.
        String json = SerializationUtils.toJsonString(clouds);
        getPageCache().put(NODES, json);
        return root;

    }

    /**
     * 收藏应用
     *
     * @param bizAppId
     */
    private void collect_app(String bizAppId, String entryEntity) {
        // Toggles a shortcut record for the current user and the given app, then updates the grid
        // row and re-renders the page. If a matching record exists it is deleted and iscollected
        // becomes 0. Otherwise a new record is saved and iscollected becomes 1.
        Long userid = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter(BIZAPP, "=", bizAppId);
        QFilter qFilter1 = new QFilter("user", "=", userid);
        // The three filters are combined, so a record counts only when app, user and the page
        // value all match.
        QFilter qFilter2 = new QFilter(BIZPAGE, "=", " ");
        QFilter[] filters = new QFilter[] {qFilter, qFilter1, qFilter2};
        // The row index is taken before any change, because the model row is updated after the
        // save or delete.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryEntity);
        int iscollected = 0;
        // exists followed by queryOne means the id deleted is the first record the query returns
        // for these filters.
        boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, filters);
        // 存在收藏记录，就删除
        if (exists) {
            String pkId = QueryServiceHelper.queryOne(BOS_DEVPORTAL_SHORTCUT, ID, filters).getString(ID);
            String[] pkIds = new String[] {pkId};
            MainEntityType type = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
            DeleteServiceHelper.delete(type, pkIds);
            this.addLog_cancelCollect();
            iscollected = 0;
        } else {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_SHORTCUT);
            obj.set("user", userid);
            obj.set(BIZAPP, bizAppId);
            obj.set(BIZPAGE, "");
            DynamicObject[] objs = {obj};
            this.saveObjs(objs);
            this.addLog_collect();
            iscollected = 1;
        }

        // In list view the new state goes into the row's iscollected value and the opposite
        // operation item is hidden. Example: after collecting, "collect" is hidden so the row
        // shows "cancel_collect".
        if (TREE_ENTRYENTITY.equals(entryEntity)) {
            EntryGrid treeEntryGrid = this.getControl(entryEntity);
            // 根据收藏与否，隐藏对应的操作条目，使界面刷新时，切换对应的收藏图标
            List<String> opeIds = new ArrayList<String>();
            if (iscollected == 1) {
                // 显示取消收藏
                opeIds.add(Key_Collect);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("收藏成功。", "OriginalAppListPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN));
            } else {
                // 显示收藏
                opeIds.add(Key_Cancel_Collect);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("收藏已取消。", "OriginalAppListPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN));
            }
            // 设置收藏标识
            this.getModel().setValue(ISCOLLECTED, iscollected, rowIndex);
            // The hidden items are in the operation column with key "operationcolumnap1".
            // updateView then redraws just this row.
            treeEntryGrid.hideOperateItems("operationcolumnap1", rowIndex, opeIds);
            this.getView().updateView(entryEntity, rowIndex);
        } else {
            // In card view the collect icon's font class and colour are swapped through custom
            // properties built by genCollectProps.
            EntryGrid entryGrid = this.getControl(entryEntity);
            if (iscollected == 1) {
                entryGrid.setCustomProperties(entryEntity, rowIndex, this.genCollectProps(true));
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("收藏成功。", "OriginalAppListPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN));
            } else {
                entryGrid.setCustomProperties(entryEntity, rowIndex, this.genCollectProps(false));
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("收藏已取消。", "OriginalAppListPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN));
            }

        }
        // Both branches end in a full re-render of the current view and node, which rebuilds every
        // row from the shortcut table.
        this.refreshAfterCollect();
    }

    /**
     * Writes an operation log entry against the bizapp entity with localized "collect" texts. It
     * is protected so subclasses can change the logging.
     */
    protected void addLog_collect() {
        AppUtils.addLog(BOS_DEVPORTAL_BIZAPP,
                ResManager.loadKDString("收藏", "OriginalAppListPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN),
                ResManager.loadKDString("添加应用的收藏", "OriginalAppListPlugin_30", BOS_DEVPORTAL_NEW_PLUGIN));
    }

    protected void addLog_cancelCollect() {
        AppUtils.addLog(BOS_DEVPORTAL_BIZAPP,
                ResManager.loadKDString("取消收藏", "OriginalAppListPlugin_8", BOS_DEVPORTAL_NEW_PLUGIN),
                ResManager.loadKDString("取消应用的收藏", "OriginalAppListPlugin_31", BOS_DEVPORTAL_NEW_PLUGIN));
    }

    /**
     * Re-renders the current view after a collect toggle. A subclass may override this to skip or
     * change that redraw.
     */
    protected void refreshAfterCollect() {
        this.refresh();
    }

    /**
     * Saves the new shortcut records. Kept as a protected hook so subclasses can replace how they
     * are stored.
     */
    protected void saveObjs(DynamicObject[] objs) {
        SaveServiceHelper.save(objs);
    }

    /**
     * Dispatches clicks on the view switches and card buttons by control key. The cached current
     * node is read first so a view switch re-renders the same cloud.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // When no node has been clicked yet, currNodeId is null, and getKDFilters then adds no
        // cloud filter.
        String currNodeId = getPageCache().get(CURRENT_NODE);
        switch (key) {
            // Switching view toggles which grid is visible and writes the new mode to the cache.
            // It recolours the switch icons and renders the newly shown grid, because the two
            // grids keep separate rows.
            case ListView:
                this.getView().setVisible(true, TREE_ENTRYENTITY);
                this.getView().setVisible(false, CARD_ENTRYENTITY);
                this.getPageCache().put(CurrentView, Num_ListView);
                setCurrViewStyle(Num_ListView);
                renderListEntry(currNodeId, "");
                break;
            case CardView:
                this.getView().setVisible(false, TREE_ENTRYENTITY);
                this.getView().setVisible(true, CARD_ENTRYENTITY);
                this.getPageCache().put(CurrentView, Num_CardView);
                setCurrViewStyle(Num_CardView);
                renderCardEntry(currNodeId, "");
                break;
            // These cases use literal keys that equal the VIEW, VIEW_LABEL, PREVIEW and similar
            // constants registered in initialize.
            case "viewicon":
            case "viewlabel":
                this.view();
                break;
            case "previewicon":
            case "previewlabel":
                this.previewApp();
                break;
            case "deleteicon":
                this.delete();
                break;
            // Card buttons act on the card entry's current row, because getSelectAppId reads the
            // card grid while CurrentView is "1".
            case "collecticon":
            case "collectlabel":
                this.collect_app(getSelectAppId(), CARD_ENTRYENTITY);
                break;
            case "toextendicon":
            case "toextendedlabel":
                extendApp();
                break;
            case "extendicon":
            case "extendedlabel":
                MyAppUtils.showExtendAppByMaster(this.getView(), getSelectAppId(), false);
                break;
            default:
        }
    }

    /**
     * Toolbar handler. The selected app id is read before the switch, so refresh also performs
     * that lookup even though it does not use the id.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Enable passes status "1" and disable passes "2". publishApp continues only when the
        // app's current deploy status equals that code, meaning the app is in the opposite state.
        String bizAppId = getSelectAppId();
        switch (key) {
            case BARITEM_REFRESH:
                this.refresh();
                break;
            case BARITEM_ENABLE:
                this.publishApp(bizAppId, "1");
                break;
            case BARITEM_DISABLE:
                this.publishApp(bizAppId, "2");
                break;
            default:
        }
    }

    /**
     * Checks the selected app and, if the change is allowed, opens a modal confirm form. Example:
     * pressing enable passes "1". An app with deploystatus "2" stops with "already enabled", while
     * one with "1" goes on to the visibility check. The dialog's close callback later restyles the
     * row through handleRefreshAppPublish.
     */
    private void publishApp(String bizAppId, String status) {
        // isBlank already covers null, so the second test adds nothing; a blank id shows the
        // "select a record" tip.
        if (StringUtils.isBlank(bizAppId) || (bizAppId == null)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条记录。", "OriginalAppListPlugin_10", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // The app id is cached before any further check, so it stays set even when one of the
        // checks below returns early.
        getPageCache().put(BIZAPPID, bizAppId);
        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
        String deployStatus = appObj.getString(DEPLOY_STATUS);
        String type = appObj.getString("type");
        // 只有源应用才可更改发布状态
        if (!TYPE_ORIGINAL.equals(type)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择源应用", "OriginalAppListPlugin_11", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }

        // 判断启用或禁用操作是否可行，进而决定是否需要打开确认弹框
        if (!status.equals(deployStatus)) {
            // Reached when the requested code differs from the stored status. The message tells
            // the user the app is already in the target state.
            if ("1".equals(status)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前应用已启用。", "OriginalAppListPlugin_12",
                        BOS_DEVPORTAL_NEW_PLUGIN));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前应用已禁用。", "OriginalAppListPlugin_13",
                        BOS_DEVPORTAL_NEW_PLUGIN));
            }
            return;
        } else {
            // The visible flag is accepted as either "1" or "true". An invisible app can be
            // neither enabled nor disabled, and the message wording depends on the current status.
            boolean visible = "1".equals(appObj.getString("visible")) || "true".equals(appObj.getString("visible"));
            if (!visible) {
                String msg;
                if ("1".equals(deployStatus)) {
                    msg = ResManager.loadKDString("应用不可见，无法启用。", "OriginalAppListPlugin_14", BOS_DEVPORTAL_NEW_PLUGIN);
                } else {
                    msg = ResManager.loadKDString("不可见的应用，不能禁用。", "OriginalAppListPlugin_15",
                            BOS_DEVPORTAL_NEW_PLUGIN);
                }
                this.getView().showMessage(msg);
                return;
            }
        }

        // The confirm form receives the current deploy status and app id. It is modal, so
        // closedCallBack runs once it closes.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam(DEPLOY_STATUS, deployStatus);
        parameter.setCustomParam(APPID, bizAppId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devportal_uploadapp");
        // 启用\禁用弹框
        String appName = appObj.getLocaleString(NAME).getLocaleValue();
        // Deploy status "1" (disabled) means this is an enable request. Only caption and message
        // differ between the branches; both register the same refresh callback.
        if ("1".equals(deployStatus)) {
            parameter.setCaption(
                    ResManager.loadKDString("启用应用", "OriginalAppListPlugin_16", BOS_DEVPORTAL_NEW_PLUGIN));
            parameter.setCustomParam("message",
                    String.format(ResManager.loadKDString("确定启用%s吗？", "OriginalAppListPlugin_17", BOS_DEVPORTAL_NEW_PLUGIN),
                            appName));
            CloseCallBack closeCallBack = new CloseCallBack(this, REFRESH_APPLIST_CALLBACK);
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);
        } else {
            parameter.setCaption(
                    ResManager.loadKDString("禁用应用", "OriginalAppListPlugin_18", BOS_DEVPORTAL_NEW_PLUGIN));
            parameter.setCustomParam("message",
                    String.format(ResManager.loadKDString("确定禁用%s吗？", "OriginalAppListPlugin_19", BOS_DEVPORTAL_NEW_PLUGIN),
                            appName));
            CloseCallBack closeCallBack = new CloseCallBack(this, REFRESH_APPLIST_CALLBACK);
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);

        }
    }

    /**
     * Starts deletion of the selected app. The user must hold the permission tied to the fixed
     * delete page id below. The confirmation is then handed to DevportalUtil with this plugin as
     * its callback owner.
     */
    private void delete() {
        // showTipMessage and the check that follows both look at getSelectAppId. With nothing
        // selected, the method stops at the return below.
        this.showTipMessage();
        String appId = getSelectAppId();
        if (StringUtils.isBlank(appId) || (appId == null)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条记录。", "OriginalAppListPlugin_10", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // 判断是否有删除权限
        String pageId = "4715e1f1000000ac";
        // Unlike preOpenForm, this check passes the form's own app id along with the delete page
        // id.
        boolean isHasPermisson = DevpPermissionUtils
                .hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(), pageId);
        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有删除权限，请先添加删除权限后再试。", "OriginalAppListPlugin_20",
                    BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // The cloud id falls back to an empty string when the app has no bizcloud, so a null is
        // never put into the page cache.
        DynamicObject appInfo = BusinessDataServiceHelper.loadSingleFromCache(appId, BOS_DEVPORTAL_BIZAPP);
        String appNumber = appInfo.getString(NUMBER);
        String appName = appInfo.getString(NAME);
        String jSessionId = "";
        String pageId1 = this.getView().getPageId();
        DynamicObject bizCloud = appInfo.getDynamicObject(BIZCLOUD);
        String bizcloudid = (bizCloud == null) ? "" : bizCloud.getString(ID);
        // The confirm call comes before the values are cached. Those page cache entries are
        // written under keys that other plugins on this page id can read.
        DevportalUtil.deleteAppConfirm(appId, appNumber, appName, jSessionId, this.getView(), this);
        this.getPageCache().put(BIZAPPID, appId);
        this.getPageCache().put(BIZAPPNUMBER, appNumber);
        this.getPageCache().put(PAGEID, pageId1);
        this.getPageCache().put(BIZCLOUDID, bizcloudid);
        this.getPageCache().put(JSESSIONID, jSessionId);

    }

    /**
     * Opens the modal layout form that creates an extension of the selected app, passing the app's
     * cloud taken from its runtime info. It only opens when getCountNumber reports "0" existing
     * extensions. Example: a count of "1" shows the "only one extension allowed" tip instead.
     */
    protected void extendApp() {
        String bizAppId = getSelectAppId();
        // 查询当前应用编码
        DynamicObject bizapp = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
        final String appNumber = bizapp.getString(NUMBER);
        // The runtime info comes back as a JSON string and is parsed into a map. cloudId and
        // cloudNum are read from it by key.
        String currentApp = BizAppServiceHelp.getAppRuntimeInfo(appNumber);
        @SuppressWarnings("unchecked")
        Map<String, Object> currectAppMap = JSONObject.parseObject(currentApp, Map.class);
        String bizCloudId = (String) currectAppMap.get("cloudId");
        String bizCloudNumber = (String) currectAppMap.get("cloudNum");
        // getCountNumber is protected, so subclasses can change how existing extensions are
        // counted against the parentid field.
        String countNumber = this.getCountNumber(bizAppId, BOS_DEVPORTAL_BIZAPP, "parentid");

        // The count is compared as a string, so only the exact text "0" lets the extension go
        // ahead.
        if (!"0".equals(countNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("该应用只允许扩展1次。", "OriginalAppListPlugin_21",
                    BOS_DEVPORTAL_NEW_PLUGIN));
        } else {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("bos_devpn_app_layout");
            parameter.setCustomParam("bizcloudid", bizCloudId);
            parameter.setCustomParam("bizcloudnumber", bizCloudNumber);
            parameter.setCustomParam("apptype", "EXTEND_APP");
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam("openType", "devnew");
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCaption((ResManager.loadKDString("扩展应用", "OriginalAppListPlugin_22",
                    BOS_DEVPORTAL_NEW_PLUGIN)));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "appExtendsWindowClose"));
            getPageCache().put("bizcloudid", bizCloudId);
            this.getView().showForm(parameter);
        }

    }

    /**
     * Delegates the per-vendor count of parallel extensions to DevportalUtil and returns the count
     * as text.
     */
    protected String getCountNumber(String bizAppId, String formNum, String parentId) {
        return DevportalUtil.getParallelExtCountByIsv(bizAppId, formNum, parentId);
    }

    /**
     * Builds one tree node per cloud that owns at least one source app from the "kingdee" vendor
     * or a blank vendor. Cloud ids are gathered from the apps, and the cloud records are then
     * loaded and turned into child nodes of root "0".
     */
    private List<TreeNode> getCloudData() {
        List<TreeNode> cloudNode = new ArrayList<>(10);

        // 1.获取应用的云
        List<String> cloudIds = new ArrayList<>(10);
        // 2.过滤应用
        List<QFilter> filters = new ArrayList<>(10);
        // 2.1.开发商
        filters.add(new QFilter(ISV, "in", new String[] {ISV_KINGDEE, " "}));
        // 2.2.类型
        filters.add(new QFilter("type", "=", "0"));
        // 2.3 获取应用
        Map<Object, DynamicObject> appList = getAppList(filters);
        // getAppList has already excluded model clouds and the fixed cloud id, and this loop skips
        // that id again (ignoring case).
        for (Map.Entry<Object, DynamicObject> entry : appList.entrySet()) {
            DynamicObject app = entry.getValue();
            DynamicObject bizCloud = app.getDynamicObject(BIZCLOUD);
            // 2.4 排除bos开发云的应用
            // 防止出现需要排除的应用bizcloud为空
            String cloudId = (bizCloud == null) ? "" : bizCloud.getString(ID);
            // Apps without a cloud contribute an empty id, which is still added to the list.
            if ("2HGKCE94QELW".equalsIgnoreCase(cloudId)) {
                continue;
            }
            // Several apps in one cloud add the same id more than once.
            cloudIds.add(cloudId);
        }

        // 3.过滤云
        Map<Object, DynamicObject> bizClouds =
                BusinessDataServiceHelper.loadFromCache(cloudIds.toArray(), "bos_devportal_bizcloud");
        // Node order follows the map returned by the cloud load, and the node text is the cloud's
        // name field.
        for (Map.Entry<Object, DynamicObject> entry : bizClouds.entrySet()) {
            TreeNode node = new TreeNode();
            DynamicObject cloud = entry.getValue();
            node.setId(cloud.getString(ID));
            node.setParentid(RootNodeID);
            node.setText(cloud.getString("name"));
            cloudNode.add(node);
        }
        return cloudNode;
    }

    /**
     * Loads apps with the listed fields plus fixed exclusions: model clouds, one cloud id and one
     * app id. It adds those filters to the caller's list, so that list grows with each call.
     */
    private Map<Object, DynamicObject> getAppList(List<QFilter> filters) {

        // These fields are enough to read bizcloud in getCloudData. Unlike loadAppList, no deploy
        // status, type or ordering is requested.
        String selectFields = "id, number, name, masterid, isv, bizcloud, industry, version, image";
        // 过滤掉示例云
        filters.add(new QFilter("bizcloud.ismodel", "=", Boolean.FALSE));
        // 2.4 排除bos开发云的应用
        filters.add(new QFilter("bizcloud", "!=", "2HGKCE94QELW"));
        // 2.5 排除指定应用
        filters.add(new QFilter("id", "!=", "2HGKTA7HH43C"));
        // The returned map is keyed by app primary key and iterated in whatever order the cache
        // load returns.
        Map<Object, DynamicObject> bizApp = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_BIZAPP, selectFields,
                filters.toArray(new QFilter[filters.size()]));
        return bizApp;
    }

    /**
     * Returns the app id of the current row in whichever grid the cached view marks as visible. If
     * that grid has no selected rows it returns null.
     */
    private String getSelectAppId() {
        String bizAppId;
        // A CurrentView of "0" (list) reads the tree grid; any other value, including null, reads
        // the card grid. Other view checks in this file send null to the list instead.
        if (TYPE_ORIGINAL.equals(this.getPageCache().get(CurrentView))) {
            EntryGrid entryGrid = this.getView().getControl(TREE_ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length < 1) {
                return null;
            }
            // The selection array is only tested for emptiness; the id comes from the model's
            // current row index, not from selectRows.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(TREE_ENTRYENTITY);
            bizAppId = (String) this.getModel().getValue(APPID, rowIndex);
        } else {
            EntryGrid entryGrid = this.getView().getControl(CARD_ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length < 1) {
                return null;
            }
            int rowIndex = this.getModel().getEntryCurrentRowIndex(CARD_ENTRYENTITY);
            bizAppId = (String) this.getModel().getValue(CARDID, rowIndex);
        }
        return bizAppId;
    }

    /**
     * Builds the custom-property map for a card's collect icon in the shape {collecticon: {fc,
     * fontClass}}. true gives the filled icon in orange and false the outline icon in grey.
     */
    private Map<String, Object> genCollectProps(boolean isCollected) {

        String fontClass = FontClass_UnCollected;
        String fc = FC_UnCollected;
        if (isCollected) {
            fontClass = FontClass_Collected;
            fc = FC_Collected;
        }
        Map<String, Object> root = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("fc", fc);
        map.put("fontClass", fontClass);
        root.put(COLLECTICON, map);
        return root;
    }

    /**
     * Colours the active view switch blue and the other one grey. For "1": current is CardView and
     * other is ListView. For "0": current is ListView and other is CardView.
     */
    private void setCurrViewStyle(String currentView) {
        // TYPE_ORIGINAL stands in for Num_ListView here, since both hold "0".
        String current = TYPE_ORIGINAL.equals(currentView) ? ListView : CardView;
        String other = Num_CardView.equals(currentView) ? ListView : CardView;

        Map<String, Object> currMap = new HashMap<>();
        currMap.put("fc", CURRENTVIEW_FC);
        Map<String, Object> otherMap = new HashMap<>();
        otherMap.put("fc", OTHERVIEW_FC);
        this.getView().updateControlMetadata(current, currMap);
        this.getView().updateControlMetadata(other, otherMap);

    }

    /**
     * Hyperlink cells in either grid open the detail form of the current row's app.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        showAppDetail();
    }

    /**
     * A double-click on a card row (the only grid with a row listener) also opens app details.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        showAppDetail();
    }

    /**
     * Opens details only when getSelectAppId returns a non-blank id; with no selection nothing
     * happens.
     */
    private void showAppDetail() {
        String appId = getSelectAppId();
        if (StringUtils.isNotBlank(appId)) {
            MyAppUtils.showAppDetail(this.getView(), appId);
        }
    }

    /**
     * 按过滤条件加载应用列表，并排除示例云、bos开发云、指定应用及环境黑名单中的应用
     *
     * @param filters
     * @return
     */
    @VisibleForTesting
    protected Map<Object, DynamicObject> loadAppList(List<QFilter> filters) {
        // Unlike getAppList, this also selects deploystatus, type, description and masterid. The
        // list and card renderers read those fields.
        String selectProperties = "id,number,name,masterid,parentid,isv,industry,bizcloud,version,"
                + "deploystatus,modifier,modifydate,image,type,description";
        // A null list is replaced with a new one. A non-null list is modified in place, which
        // renderListEntry relies on when it clears and reuses it.
        if (filters == null) {
            filters = new ArrayList<>(1);
        }
        // Same exclusions as getAppList, written with the BIZCLOUD constant.
        filters.add(new QFilter("bizcloud.ismodel", "=", Boolean.FALSE));
        filters.add(new QFilter(BIZCLOUD, "!=", "2HGKCE94QELW"));
        // 排除指定应用
        filters.add(new QFilter("id", "!=", "2HGKTA7HH43C"));
        // 环境黑名单过滤
        QFilter[] RunMFilters = RunModeServiceHelper.getAppIdBlacklistFilters(null, ID);
        // The blacklist service may return null, and then no extra filters are added.
        if (RunMFilters != null) {
            filters.addAll(Arrays.asList(RunMFilters));
        }
        // Results are ordered newest first by createdate, which sets the row order in both views
        // when the returned map keeps that order.
        Map<Object, DynamicObject> apps = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_BIZAPP, selectProperties,
                filters.toArray(new QFilter[filters.size()]), "createdate desc");
        return apps;
    }

    /**
     * Routes modal closings by action id. Publish confirmations restyle the current row, and the
     * view form needs nothing. The extension form either opens the guide or re-renders, and the
     * guide marks the row extended.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();

        // Comes from the enable/disable confirm form opened in publishApp.
        if (REFRESH_APPLIST_CALLBACK.equals(actionId)) {
            this.handleRefreshAppPublish();
        } else if (VIEW_CALLBACK.equals(actionId)) {
            return;
        } else if ("appExtendsWindowClose".equals(actionId)) {
            // Return data means an extension was created, so the guide opens with showType
            // "applist" added to that map. Without return data the page is simply re-rendered.
            if (e.getReturnData() != null) {
                Map retMap = (Map) e.getReturnData();
                retMap.put("showType", "applist");
                MyAppUtils.showExtendGuide(this.getView(), this, retMap);
            } else {
                refresh();
            }

        } else if ("appGuideWindowClose".equals(e.getActionId())) {

            // The guide returns the app and cloud ids. When the cloud id is blank, it is looked up
            // from the app's bizcloud, and a missing app or cloud gives an empty string.
            Map retMap = (Map) e.getReturnData();
            if (retMap != null) {
                String bizappId = (String) retMap.get("bizappId");
                String cloudId = (String) retMap.get("bizcloudId");
                // The cloudId worked out here is passed to afterExtend, which does not use it.
                if (StringUtils.isNotBlank(bizappId) && StringUtils.isBlank(cloudId)) {
                    DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(bizappId, BOS_DEVPORTAL_BIZAPP);
                    DynamicObject cloud = app == null ? null : (DynamicObject) app.get(BIZCLOUD);
                    cloudId = cloud == null ? "" : cloud.getString(ID);
                }
                // The page is re-rendered first, and then the current row is marked extended with
                // isExtended fixed at 1.
                int isExtended = 1;// 扩展
                refresh();
                this.afterExtend(isExtended, cloudId, bizappId);
            }

        }
    }

    /**
     * After the enable/disable dialog closes, this reloads the current row's app metadata and
     * restyles the row to its new deploy status. It returns when the visible grid has no
     * selection.
     */
    private void handleRefreshAppPublish() {
        String currView = this.getPageCache().get(CurrentView);

        String entryEntityKey = CARD_ENTRYENTITY;
        String idKey = CARDID;
        // A null or "0" view means list view, using the tree grid and its appid column; otherwise
        // the card grid and cardid.
        if (currView == null || TYPE_ORIGINAL.equals(currView)) {
            entryEntityKey = TREE_ENTRYENTITY;
            idKey = APPID;
        }

        EntryGrid grid = this.getView().getControl(entryEntityKey);
        int[] selRows = grid.getSelectRows();
        if (selRows == null || selRows.length < 1) {
            return;
        }

        int index = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
        String bizappId = (String) this.getModel().getValue(idKey, index);
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizappId, false);
        String status = metadata.getAppElement().getDeployStatus();
        // A blank status counts as disabled (1); any other value is parsed as an integer.
        int currentStatus = StringUtils.isBlank(status) ? STATUS_DISABLE : Integer.parseInt(status);
        setEnableStyle(currView, currentStatus);

    }

    /**
     * Writes the given status into the current row and restyles the view. In list view the status
     * column of every row is recoloured and the page re-rendered. In card view the disabled tag
     * shows unless the status is 2 (enabled).
     */
    protected void setEnableStyle(String currView, int current) {
        // Same view test as handleRefreshAppPublish, so both treat a null view as list.
        if (currView == null || TYPE_ORIGINAL.equals(currView)) {
            int index = this.getModel().getEntryCurrentRowIndex(TREE_ENTRYENTITY);
            this.getModel().setValue(STATUS, current, index);

            this.getView().updateView(TREE_ENTRYENTITY, index);
            // 按启用状态设置状态列颜色
            DynamicObjectCollection rows = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
            // The colour rule matches renderListRow: green for any status other than 1, grey for
            // 1.
            List<CellStyle> cellStyles = new ArrayList<CellStyle>(1);
            if (rows != null && !rows.isEmpty()) {
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = (DynamicObject) rows.get(i);
                    int status = row.getInt(STATUS);
                    if (status == STATUS_DISABLE) {
                        cellStyles.add(OriginalAppUtils.genStyle(STATUS, i, STATUS_DISENABLE_FC));
                    } else {
                        cellStyles.add(OriginalAppUtils.genStyle(STATUS, i, STATUS_ENABLE_FC));
                    }
                }
            }
            EntryGrid entryGrid = this.getControl(TREE_ENTRYENTITY);
            entryGrid.setCellStyle(cellStyles);
            // The full re-render rebuilds all rows from the database, so the value and colours set
            // above are replaced by fresh data.
            this.refresh();
        } else {
            int index = this.getModel().getEntryCurrentRowIndex(CARD_ENTRYENTITY);
            this.getModel().setValue(CARD_STATUS, current, index);
            // The card's status column is set and only the disabled tag's visibility changes;
            // other card colours are left as they are.
            EntryGrid entryGrid = this.getControl(CARD_ENTRYENTITY);
            ((CardEntry) entryGrid).setChildVisible(current != STATUS_ENABLE, index, Key_CardDisabledTag);
        }
    }

    /**
     * Builds a background and font colour pair for the card panel "cardentryflexpanelap2": white
     * with dark text when enabled, light grey with grey text otherwise.
     */
    @Deprecated
    private Map<String, Object> setCardEnableStyle(boolean enable) {
        String bc = CARD_DISENABLE_BC;
        String fc = FONT_DISENABLE_FC;
        if (enable) {
            bc = CARD_ENABLE_BC;
            fc = FONT_ENABLE_FC;
        }
        Map<String, Object> root = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("bc", bc);
        map.put("fc", fc);
        root.put("cardentryflexpanelap2", map);
        return root;
    }

    /**
     * Opens a running preview of the selected app. It is allowed only when the app's deploy status
     * is "2" and visible is "1". A main form opens in a new window; without one, a configured home
     * URL of open type "1" is opened.
     */
    private void previewApp() {
        String bizappid = getSelectAppId();
        if (StringUtils.isBlank(bizappid)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择应用。", "OriginalAppListPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // Loads metadata fresh by id. A null result means the app no longer exists and asks the
        // user to refresh.
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizappid, true);
        if (appMetadata == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("应用已删除，请刷新后操作。", "OriginalAppListPlugin_23", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        String bizAppNumber = appMetadata.getNumber();
        // Both conditions must hold; otherwise the flow skips to the final "not visible or not
        // enabled" tip.
        if ("2".equals(appMetadata.getAppElement().getDeployStatus())
                && "1".equals(appMetadata.getAppElement().getVisible())) {
            // For devType "2" the master app's number is used as the app id of the opened form.
            // The main form id still comes from the selected app.
            if ("2".equals(appMetadata.getDevType())) { // 是扩展应用
                AppMetadata oriAppMetadata = AppMetaServiceHelper
                        .loadAppMetadataFromCacheById(appMetadata.getMasterId(), true);
                bizAppNumber = oriAppMetadata.getNumber();
            }
            // The main form id is resolved to its form number through bos_formmeta. If that record
            // is missing, nothing opens and no message is shown.
            String mainFormId = appMetadata.getAppElement().getMainFormID();
            if (StringUtils.isNotBlank(mainFormId)) {
                DynamicObject mainFormObject = BusinessDataServiceHelper.loadSingle(mainFormId, "bos_formmeta");
                if (mainFormObject != null) {
                    String formNumber = mainFormObject.getString("number");
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setAppId(bizAppNumber);
                    fsp.setFormId(formNumber);
                    fsp.setCustomParam(APPID, bizAppNumber);
                    fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                    this.getView().showForm(fsp);
                }
            } else {
                // Without a main form, only open type "1" leads to a URL. The home URL value "yzj"
                // is refused with a tip, and any other value is opened as is.
                String openType = appMetadata.getAppElement().getOpenType();
                if ("1".equals(openType)) {
                    String url = appMetadata.getAppElement().getHomeURL();
                    if ("yzj".equals(url)) {
                        this.getView().showTipNotification(ResManager.loadKDString("云之家应用暂不支持预览。",
                                "OriginalAppListPlugin_25", BOS_DEVPORTAL_NEW_PLUGIN));
                        return;
                    }
                    this.getView().openUrl(url);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先配置应用首页。", "OriginalAppListPlugin_26", BOS_DEVPORTAL_NEW_PLUGIN));
                }
            }
            return;
        }
        this.getView().showTipNotification(ResManager.loadKDString("不可见或未启用的应用不可预览。",
                "OriginalAppListPlugin_24", BOS_DEVPORTAL_NEW_PLUGIN));
    }

    /**
     * Builds the base query filters for both renderers. The vendor must be "kingdee"; the cloud is
     * limited unless the id is blank or the root "0"; and a search text must match number or name
     * with "like". Example: cloud "0" and text "fi" yield isv = kingdee plus (number like "%fi%"
     * or name like "%fi%").
     */
    private List<QFilter> getKDFilters(String cloudId, String searchText) {
        // 检索应用时的过滤条件
        List<QFilter> filters = new ArrayList<QFilter>(1);
        String isv = ISV_KINGDEE;
        // 1.开发商
        filters.add(new QFilter(ISV, "=", isv));

        // 2.所属云
        if (StringUtils.isNotBlank(cloudId) && !RootNodeID.equals(cloudId)) {
            // The root node "0" and a blank id both mean all clouds, so no cloud filter is added.
            filters.add(new QFilter(BIZCLOUD, "=", cloudId));
        }

        // 3.查询关键词
        if (StringUtils.isNotBlank(searchText)) {
            // "%%" in the format is a literal percent sign, so the text is wrapped as %text% and
            // matches anywhere.
            String searchForm = "%%%s%%";
            String text = String.format(searchForm, searchText);
            QFilter numberFilter = new QFilter(NUMBER, "like", text);
            numberFilter.or(new QFilter(NAME, "like", text));
            filters.add(numberFilter);
        }
        return filters;
    }

    /**
     * 刷新界面
     */
    private void refresh() {
        // 刷新
        String nodeId = getPageCache().get(CURRENT_NODE);
        // A missing node becomes "", which getKDFilters treats as all clouds.
        nodeId = (StringUtils.isBlank(nodeId)) ? "" : nodeId;
        String view = getPageCache().get(CurrentView);
        // Only the two known view codes render; any other cached value, including null, leaves the
        // page unchanged. refreshView instead sends null to the list.
        if (StringUtils.equals(Num_ListView, view)) {
            // 列表视图
            renderListEntry(nodeId, "");
        } else if (StringUtils.equals(Num_CardView, view)) {
            // 卡片视图
            renderCardEntry(nodeId, "");
        }
    }

    /**
     * Rebuilds the tree grid. It loads matching source apps, then every extension whose masterid
     * is one of them. It creates one row per app, places extension rows after their source row
     * with pid set to that row's id, and colours the status cells. An empty result clears the grid
     * and stops.
     */
    private void renderListEntry(String cloudId, String searchText) {

        List<QFilter> filters = getKDFilters(cloudId, searchText);
        // Only type "0" apps are loaded in this first pass.
        QFilter oriTypeFilter = new QFilter(TYPE, "=", TYPE_ORIGINAL);
        filters.add(oriTypeFilter);

        // 1.获取源应用
        Map<Object, DynamicObject> oriApps = loadAppList(filters);
        // Old rows are removed before the empty check, so a search with no matches shows an empty
        // grid.
        this.getModel().deleteEntryData(TREE_ENTRYENTITY);
        if (oriApps == null || oriApps.isEmpty()) {
            this.getView().updateView(TREE_ENTRYENTITY);
            return;
        }

        // 2.获取扩展应用
        Set<Object> appIds = oriApps.keySet();
        // The filter list was extended in place by loadAppList. It is cleared so the second query
        // has only the masterid condition plus the fixed exclusions loadAppList adds again;
        // vendor, cloud and search text do not apply to extensions.
        filters.clear();
        filters.add(new QFilter("masterid", "in", appIds));
        Map<Object, DynamicObject> extApps = loadAppList(filters);
        Map<Object, List<DynamicObject>> extToOriMap = getExtToOriMap(extApps);

        // 3.获取已收藏的应用
        List<String> collectedApps = getCollectedApps();
        // 4.获取已扩展的应用
        Set<String> extendInheritPath = MyAppUtils.getExtendInheritPath(false);
        // Rows are created up front for source and extension apps together. Example: 3 source apps
        // with 2 extensions in total give 5 rows, filled in order by the running index.
        int rowCount = oriApps.size() + extApps.size();
        this.getModel().batchCreateNewEntryRow(TREE_ENTRYENTITY, rowCount);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
        int index = 0;
        List<CellStyle> cellStyles = new ArrayList<CellStyle>(rowCount);

        for (Map.Entry<Object, DynamicObject> entry : oriApps.entrySet()) {
            // index moves through the pre-created rows, so each source row is followed directly by
            // the rows of its extensions.
            DynamicObject row = (DynamicObject) entryEntity.get(index);
            DynamicObject app = entry.getValue();
            this.renderListRow(row, app, cellStyles, index, 0L, collectedApps, extendInheritPath);
            index++;

            // 在源应用行之后追加其扩展应用行
            List<DynamicObject> extendAppList = extToOriMap.get(entry.getKey());
            if (extendAppList != null) {
                // The source row's own id becomes the pid of its extension rows, which nests them
                // under it in the tree grid.
                Long pid = row.getLong(ID);
                for (DynamicObject extApp : extendAppList) {
                    row = (DynamicObject) entryEntity.get(index);
                    this.renderListRow(row, extApp, cellStyles, index, pid, collectedApps, extendInheritPath);
                    index++;
                }
            }
        }
        // Cell styles were gathered row by row in renderListRow and are applied in one call before
        // the whole entry is redrawn.
        EntryGrid grid = this.getControl(TREE_ENTRYENTITY);
        grid.setCellStyle(cellStyles);
        this.getView().updateView(TREE_ENTRYENTITY);
    }

    /**
     * 获取源应用与扩展应用关系
     *
     * @param extApps
     * @return
     */
    private Map<Object, List<DynamicObject>> getExtToOriMap(Map<Object, DynamicObject> extApps) {
        // Groups extension apps by their masterid string, each list keeping the load order. A null
        // map yields an empty result.
        Map<Object, List<DynamicObject>> extToOriMap = new HashMap<Object, List<DynamicObject>>(10);
        if (extApps != null) {

            for (Map.Entry<Object, DynamicObject> entry : extApps.entrySet()) {
                DynamicObject app = entry.getValue();
                // Keys are the masterid read as a string, and renderListEntry looks them up with
                // the source map's keys.
                String parentId = app.getString("masterid");
                List<DynamicObject> list = extToOriMap.get(parentId);
                if (list == null) {
                    list = new ArrayList<DynamicObject>(1);
                }
                list.add(app);
                extToOriMap.put(parentId, list);
            }
        }
        return extToOriMap;
    }

    /**
     * Fills one tree-grid row from an app and appends its status colour: grey for deploy status 1,
     * green otherwise. Source rows get pid 0 and extension rows the source row's id. Collected and
     * extended flags are stored as 1 or 0 for the operation-column listener in initialize.
     */
    private void renderListRow(DynamicObject row, DynamicObject app, List<CellStyle> cellStyles, int index, Long pid,
            List<String> collectApps, Set<String> extendInheritPath) {
        int status = app.getInt(DEPLOY_STATUS);
        if (status == STATUS_DISABLE) {
            cellStyles.add(OriginalAppUtils.genStyle(STATUS, index, STATUS_DISENABLE_FC));
        } else {
            cellStyles.add(OriginalAppUtils.genStyle(STATUS, index, STATUS_ENABLE_FC));
        }
        // An app counts as extended when its id is in the inherit-path set from MyAppUtils.
        int isExtended = extendInheritPath.contains(app.getString(ID)) ? 1 : 0;
        // pid drives the tree nesting; 0L marks a top-level source row.
        row.set("pid", pid);
        row.set(APPID, app.getString(ID));
        row.set(NUMBER, app.getString(NUMBER));
        row.set(NAME, app.getString(NAME));
        row.set(ISV, app.getString(ISV));
        row.set(BIZ_CLOUD, app.getDynamicObject(BIZ_CLOUD));
        row.set(VERSION, app.getString(VERSION));
        row.set(STATUS, status);
        row.set(ISCOLLECTED, collectApps.contains(app.getString(ID)) ? 1 : 0);
        row.set(Key_IsExtended, isExtended);
    }

    /**
     * Rebuilds the card grid with one card per matching source app; extensions are not loaded
     * here. Rows are cleared, recreated in bulk, then filled by renderCardRow, which also sets
     * per-card child visibility and icon properties.
     */
    private void renderCardEntry(String cloudId, String searchText) {
        List<QFilter> filters = getKDFilters(cloudId, searchText);
        QFilter oriTypeFilter = new QFilter(TYPE, "=", TYPE_ORIGINAL);
        filters.add(oriTypeFilter);

        // 获取源应用
        Map<Object, DynamicObject> oriApps = loadAppList(filters);
        this.getModel().deleteEntryData(CARD_ENTRYENTITY);
        // Unlike renderListEntry, there is no null check here; loadAppList returns the loader's
        // map directly.
        if (oriApps.isEmpty()) {
            this.getView().updateView(CARD_ENTRYENTITY);
            return;
        }
        // Rows are created only after the empty check, one per source app, and filled by index in
        // map order.
        this.getModel().batchCreateNewEntryRow(CARD_ENTRYENTITY, oriApps.size());
        // 获取已收藏的应用
        List<String> collectedApps = getCollectedApps();
        // 获取已扩展的应用
        Set<String> extendInheritPath = MyAppUtils.getExtendInheritPath(false);

        int index = 0;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CARD_ENTRYENTITY);
        EntryGrid entryGrid = this.getControl(CARD_ENTRYENTITY);
        // The domain context URL is read once and put before each card's image path.
        String domainUrl = UrlService.getDomainContextUrl();
        // Each iteration fills the row at the same index whose child controls renderCardRow
        // styles.
        for (Map.Entry<Object, DynamicObject> entry : oriApps.entrySet()) {
            DynamicObject app = entry.getValue();
            DynamicObject row = (DynamicObject) entryEntity.get(index);
            this.renderCardRow(app, row, index, collectedApps, entryGrid, domainUrl, extendInheritPath);
            index++;
        }
        this.getView().updateView(CARD_ENTRYENTITY);

    }

    /**
     * Fills one card and toggles its child panels. The extended and to-extend panels are mutually
     * exclusive. The disabled tag shows unless deploy status is 2, and the extension or source tag
     * depends on whether masterid is blank. The collect icon follows the user's shortcuts.
     */
    private void renderCardRow(DynamicObject app, DynamicObject row, int index, List<String> collectedApps,
            EntryGrid entryGrid, String domainUrl, Set<String> extendInheritPath) {
        // A non-blank relative image path gets a leading slash so it joins the domain URL
        // correctly, e.g. "img/a.png" becomes "/img/a.png".
        String image = app.getString(IMAGE);
        if (StringUtils.isNotBlank(image)) {
            if (!image.startsWith("/")) {
                image = "/" + image;
            }
        }

        // 设置扩展逻辑
        int isExtended = extendInheritPath.contains(app.getString(ID)) ? 1 : 0;
        ((CardEntry) entryGrid).setChildVisible(isExtended == 1, index, Key_CardExtendedFlex);
        ((CardEntry) entryGrid).setChildVisible(isExtended == 0, index, Key_CardToExtendFlex);

        // 根据是否收藏设置样式，true为已收藏
        entryGrid.setCustomProperties(CARD_ENTRYENTITY, index,
                this.genCollectProps(collectedApps.contains(app.getString(ID))));
        // 根据应用启用状态显示禁用标签
        ((CardEntry) entryGrid).setChildVisible(app.getInt(DEPLOY_STATUS) != STATUS_ENABLE, index, Key_CardDisabledTag);
        // 根据是否源应用显示扩展、源应用标识
        String masterId = app.getString("masterid");
        // A blank masterid marks a source app. Since renderCardEntry loads only type "0" apps, the
        // source tag is the expected case.
        boolean isOrigin = StringUtils.isBlank(masterId);
        ((CardEntry) entryGrid).setChildVisible(!isOrigin, index, Key_CardExtendTag);
        ((CardEntry) entryGrid).setChildVisible(isOrigin, index, Key_CardOriginalTag);

        // A missing cloud leaves the card's cloud name null instead of failing.
        DynamicObject cloud = app.getDynamicObject(BIZ_CLOUD);
        String cloudName = (cloud == null) ? null : cloud.getString(NAME);
        String name = app.getString(NAME);
        String description = app.getString(DESCRIPTION);
        // Cards without a description show the app name in that place.
        description = StringUtils.isBlank(description) ? name : description;
        row.set(CARDID, app.getString(ID));
        // The card image is the domain URL plus the normalized path.
        row.set(CARDIMAGE, domainUrl + image);
        row.set(CARDNAME, name);
        row.set(CARDNUMBER, app.getString(NUMBER));
        row.set(CARDISV, app.getString(ISV));
        row.set(CARDCLOUD, cloudName);
        row.set(CARD_DESC, description);
        row.set(Key_CardIsExtended, isExtended);
    }

    /**
     * Re-renders the visible grid for the given node and search text and forgets the cached app
     * id. Unlike refresh, a null view is treated as list view here.
     */
    private void refreshView(String nodeId, String searchText) {
        // Removing BIZAPPID here drops the app id cached by publishApp or delete.
        this.getPageCache().remove(BIZAPPID);
        String currView = this.getPageCache().get(CurrentView);
        // Node id and search text go straight to getKDFilters, so "" or "0" mean all clouds.
        if (currView == null || TYPE_ORIGINAL.equals(currView)) {
            renderListEntry(nodeId, searchText);
        } else {
            renderCardEntry(nodeId, searchText);
        }

    }

    /**
     * Handles Enter in either search box. The app search focuses the root and re-renders all
     * clouds filtered by the text. The cloud search rebuilds the tree with only the clouds whose
     * names contain the text.
     */
    @Override
    public void search(SearchEnterEvent e) {
        Search search = (Search) e.getSource();
        String searchText = e.getText();
        // The app search does not update CURRENT_NODE, so a later refresh or view switch renders
        // the previously cached node without the search text.
        if (StringUtils.equals(SEARCH, search.getKey())) {
            TreeNode root = new TreeNode();
            root.setId(RootNodeID);
            TreeView tv = this.getControl(TREEVIEWAP);
            // A fresh node with id "0" is enough to focus the root, since focusing uses the node
            // id.
            tv.focusNode(root);
            this.refreshView("", searchText);
        } else if (StringUtils.equals(SEARCHCLOUD, search.getKey())) {
            // Cloud data is reloaded from the database on each search rather than read from the
            // NODES cache.
            List<TreeNode> clouds = this.getCloudData();
            List<TreeNode> newClouds = new ArrayList<TreeNode>(10);
            if (StringUtils.isBlank(searchText)) {
                newClouds.addAll(clouds);
            } else {
                if (clouds != null) {
                    for (TreeNode node : clouds) {
                        String name = node.getText();
                        // String.contains is case-sensitive. A blank search text restores the full
                        // list.
                        if (name.contains(searchText)) {
                            newClouds.add(node);
                        }
                    }
                }
            }
            // buildTreeNodes replaces the cached root with this filtered tree, so a later
            // markTargetPage searches only the clouds shown.
            TreeNode rootNode = buildTreeNodes(newClouds);
            TreeView tView = this.getControl(TREEVIEWAP);
            tView.updateNode(rootNode);
        }
    }

    /**
     * Shows a "select an app first" tip when nothing is selected. It only notifies, so callers
     * must still check the id themselves.
     */
    private void showTipMessage() {
        String bizAppId = getSelectAppId();
        if (StringUtils.isBlank(bizAppId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择应用。", "OriginalAppListPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
        }
    }

    /**
     * Re-renders for a newly clicked cloud and then caches it as the current node. Clicking the
     * node already cached does nothing, which avoids a needless reload.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String newNodeId = (String) evt.getNodeId();
        String currNodeId = this.getPageCache().get(CURRENT_NODE);
        // The first click compares against null and always renders.
        if (newNodeId.equals(currNodeId)) {
            return;
        }
        // Rendering happens before the cache write, so refreshView still sees the previous node in
        // CURRENT_NODE, though it uses the passed id.
        this.refreshView(newNodeId, "");
        this.getPageCache().put(CURRENT_NODE, newNodeId);

    }

    /**
     * Opens the app-view form for the selected app when the app has a parent or at least one app
     * names it as parent; otherwise it says there are no extensions. getSelectAppId is called
     * several times and reads the same current row each time.
     */
    private void view() {
        this.showTipMessage();
        if (StringUtils.isBlank(getSelectAppId())) {
            return;
        }
        // The cached metadata gives the selected app's own parentId; the query below checks
        // whether any app uses it as parent.
        String parentid =
                AppMetaServiceHelper.loadAppMetadataFromCacheById(getSelectAppId(), false).getParentId();
        // The query asks whether any bizapp record has the selected app as its parentid.
        QFilter[] filters = {new QFilter("parentid", "=", getSelectAppId())};
        boolean flag = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
        // The form opens if either condition holds, so an extension app with no children of its
        // own can still be viewed.
        if (StringUtils.isBlank(parentid) && !flag) {
            this.getView().showMessage(
                    ResManager.loadKDString("当前应用暂无扩展应用。", "OriginalAppListPlugin_27", BOS_DEVPORTAL_NEW_PLUGIN));
        } else {
            // The modal form receives the app id, and its close callback is ignored in
            // closedCallBack.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_bizappview");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(BIZAPPID, getSelectAppId());
            CloseCallBack callBack = new CloseCallBack(this, VIEW_CALLBACK);
            parameter.setCloseCallBack(callBack);
            getView().showForm(parameter);
        }

    }

    /**
     * Returns the bizapp ids of every shortcut record for the current user whose page value
     * matches the filter. The renderers use the list for contains checks, so duplicates do no
     * harm.
     */
    private static List<String> getCollectedApps() {
        // 当前用户已收藏的应用
        QFilter q1 = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        QFilter q3 = new QFilter(BIZPAGE, "=", " ");
        QFilter[] filters = {q1, q3};
        // Only the bizapp field is queried, and the list is sized to the result count.
        DynamicObjectCollection querys = QueryServiceHelper.query(BOS_DEVPORTAL_SHORTCUT, BIZAPP, filters);

        List<String> collectedAppIds = new ArrayList<>(querys.size());
        for (DynamicObject dynamicObject : querys) {
            String bizAppId = dynamicObject.getString(BIZAPP);
            collectedAppIds.add(bizAppId);
        }

        return collectedAppIds;
    }

    /**
     * 扩展向导关闭后，根据当前视图设置选中行的扩展样式
     *
     * @param isExtended 是否扩展
     * @param cloudId 所属云
     * @param bizAppId 应用ID
     */
    private void afterExtend(int isExtended, String cloudId, String bizAppId) {
        // Same view test as elsewhere: null or "0" selects the tree grid.
        String entryEntityKey = CARD_ENTRYENTITY;
        String currView = this.getPageCache().get(CurrentView);
        if (currView == null || TYPE_ORIGINAL.equals(currView)) {
            entryEntityKey = TREE_ENTRYENTITY;
        }
        // The current row index is read after the refresh done in closedCallBack, so it is the row
        // current in the rebuilt grid.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
        if (TREE_ENTRYENTITY.equals(entryEntityKey)) {
            EntryGrid treeEntryGrid = this.getControl(entryEntityKey);
            // 根据扩展与否，隐藏对应的操作条目，使界面刷新时，切换对应的扩展按钮
            List<String> opeIds = new ArrayList<String>();
            // isExtended 1 hides the "extend" item so the row shows "extended"; 0 does the
            // opposite. This mirrors the operation-column listener in initialize.
            if (isExtended == 1) {
                opeIds.add(EXTEND);
            } else {
                opeIds.add("extended");
            }
            // 设置扩展标识
            this.getModel().setValue(Key_IsExtended, isExtended, rowIndex);
            treeEntryGrid.hideOperateItems("operationcolumnap1", rowIndex, opeIds);
            this.getView().updateView(entryEntityKey, rowIndex);
        } else {
            // In card view the flag is stored and the extended and to-extend panels are swapped.
            this.getModel().setValue(Key_CardIsExtended, isExtended, rowIndex);
            EntryGrid entryGrid = this.getControl(entryEntityKey);
            ((CardEntry) entryGrid).setChildVisible(isExtended == 1, rowIndex, Key_CardExtendedFlex);
            ((CardEntry) entryGrid).setChildVisible(isExtended == 0, rowIndex, Key_CardToExtendFlex);
        }
    }

    /**
     * Focuses a cloud in the tree and selects the rows of an app, both optional. A blank cloud id
     * skips the tree, and a blank app id skips row selection. It is protected so subclasses can
     * change the highlighting.
     */
    protected void markTargetPage(String bizCloudId, String bizAppId) {
        if (StringUtils.isNotBlank(bizCloudId)) {
            // 页面标识目标云应用
            // 设置树状选中
            TreeView tView = this.getControl(TREEVIEWAP);
            // The cloud is looked up in the cached root, which getRootNode rebuilds when this
            // instance has none.
            TreeNode node = this.getRootNode().getTreeNode(bizCloudId, 10);
            tView.focusNode(node);

        }
        if (StringUtils.isNotBlank(bizAppId)) {
            String entryEntityKey = CARD_ENTRYENTITY;
            String idKey = CARDID;
            String currView = this.getPageCache().get(CurrentView);
            // The row key follows the view: appid in list view and cardid in card view, matching
            // what each renderer writes.
            if (currView == null || TYPE_ORIGINAL.equals(currView)) {
                entryEntityKey = TREE_ENTRYENTITY;
                idKey = APPID;
            }

            // 设置列表选中行
            EntryGrid grid = this.getControl(entryEntityKey);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryEntityKey);
            // Every row whose id matches is selected, and the loop does not stop at the first
            // match.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject info = (DynamicObject) entryEntity.get(i);
                if (bizAppId.equals(info.getString(idKey))) {
                    grid.selectRows(i, true);
                }
            }
        }

    }

    /**
     * Builds a custom-property map that sets the text of the extend label control to the localized
     * "extend" or "already extended", shaped as {extendlabel: {text}}.
     */
    protected Map<String, Object> genExtendProps(boolean isExtended) {
        String text = ResManager.loadKDString("扩展", "OriginalAppListPlugin_28", BOS_DEVPORTAL_NEW_PLUGIN);
        if (isExtended) {
            text = ResManager.loadKDString("已扩展", "OriginalAppListPlugin_29", BOS_DEVPORTAL_NEW_PLUGIN);
        }
        Map<String, Object> root = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("text", text);
        root.put(EXTEND_LABEL, map);
        return root;
    }

}
