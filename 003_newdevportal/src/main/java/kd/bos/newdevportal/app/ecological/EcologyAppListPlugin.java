/*
 * Drives a developer-portal page that lists business apps whose ISV differs from the current ISV,
 * narrowed by a cloud tree and two search boxes, in either a list grid or a card entry. The page
 * cache holds the shared state: CURRENT_VIEW ("0" list, "1" card) and CURRENT_NODE (the chosen
 * cloud id) decide which renderer refresh, tree clicks and searches call, and getSelectAppId reads
 * the selected row from the active entry. Both renderers query through getAppList, clear their
 * entry, bulk-create rows and fill them. They also set status colors and collect/extend markers
 * from the user's shortcut records and MyAppUtils.getExtendInheritPath. Row actions open dialogs
 * whose close callbacks return to closedCallBack, which refreshes the list or restyles the current
 * row.
 */
package kd.bos.newdevportal.app.ecological;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetadataDao;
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

public class EcologyAppListPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeClickListener,
        HyperLinkClickListener, EntryGridBindDataListener, RowClickEventListener {
    /**
     * Control and entry keys used across the plugin; TREEENRTYENTITY is the list-view grid and
     * ENTRYENTITY the card entry, and the view switch keeps exactly one of them visible.
     */
    private static final String TREEVIEW = "treeviewap";
    private static final String TREEENRTYENTITY = "treeentryentity";
    private static final String ENTRYENTITY = "entryentity";
    private static final String LISTVIEW = "listview";
    private static final String CARDVIEW = "cardview";
    private static final String SEARCH = "search";
    private static final String SEARCHCLOUD = "searchcloud";
    private static final String ENABLE = "enable";
    private static final String DISENABLE = "disenable";
    /**
     * Page-cache key under which buildTreeNode stores the current cloud child nodes serialized as
     * JSON.
     */
    private static final String CACHE_TREENODE = "nodes";
    private static final String BIZPAGE = "bizpage";
    private static final String BIZAPP = "bizapp";
    private static final String BIZAPPID = "bizappid";
    private static final String BIZCLOUDID = "bizcloudid";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";


    private static final String BOS_DEVN_ECO_APPDETAIL = "bos_devp_eco_appdetail";
    private static final String BOS_DEVPORTAL_BIZAPPLIST = "bos_devportal_bizapplist";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    /**
     * Page-cache key for the active view: "0" means the list grid, "1" the card entry;
     * afterCreateNewData writes "1" before anything reads it.
     */
    private static final String CURRENT_VIEW = "current_view";
    /**
     * Page-cache key for the cloud id last clicked in the tree; refresh and the view switches
     * re-render for this cloud, where blank or "0" means all clouds.
     */
    private static final String CURRENT_NODE = "current_node";
    private static final String REFRESH = "refresh";
    /**
     * Close-callback action id for the enable/disable dialog; on return only the selected row is
     * restyled, the list is not reloaded.
     */
    private static final String REFRESHAPPLISTCALLBACK = "refreshapplistcallback";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String ISV = "isv";
    private static final String BIZCLOUD = "bizcloud";
    private static final String VERSION = "version";
    private static final String STATUS = "status";
    private static final String IMAGE = "image";
    private static final String ID = "id";
    private static final String APPID = "appid";
    private static final String ISCOLLECTED = "iscollected";
    /**
     * Row flag set to 1 when the app id is in MyAppUtils.getExtendInheritPath; the extend
     * operation column then hides extend and keeps extended.
     */
    protected static final String Key_IsExtended = "isextended";
    private static final String CARDNAME = "cardname";
    private static final String CARDNUMBER = "cardnumber";
    private static final String CARDISV = "cardisv";
    private static final String CARDCLOUD = "cardcloud";
    private static final String CARDID = "cardid";
    private static final String CARDIMAGE = "cardimage";
    private static final String CARDSTATUS = "cardstatus";
    private static final String VIEW = "viewicon";
    private static final String PREVIEW = "previewicon";
    private static final String DELETE = "deleteicon";
    private static final String COLLECT = "collecticon";
    private static final String EXTEND = "extendicon";
    private static final String COLLECTLABEL = "collectlabel";
    private static final String VIEW_LABEL = "viewlabel";
    private static final String PREVIEW_LABEL = "previewlabel";
    private static final String DELETE_LABEL = "deletelabel";
    private static final String EXTEND_LABEL = "extendlabel";
    /**
     * Page-cache keys that deleteAppConfirm fills and handleDeleteAllAppCallBack reads and then
     * removes.
     */
    private static final String BIZAPPNUMBER = "bizappnumber";
    private static final String PAGEID = "pageId";
    private static final String KEY_BIZCLOUDID = "bizcloudid";
    private static final String JSESSIONID = "jessionid";
    /**
     * Prefix joined with an app id to look up an open app detail page id in the page cache.
     */
    private static final String APP_PAGE_ID = "AppDetailPageId";
    private static final String DESCRIPTION = "description";
    private static final String Key_CardDescription = "carddescription";
    protected static final String Key_CardIsExtended = "cardisextended";
    /**
     * Child controls inside each card, switched per row with setChildVisible: the disabled tag,
     * the extension and original tags, and the extended versus to-extend panels with their icons
     * and labels.
     */
    private static final String Key_CardDisabledTag = "disabledtag";
    private static final String Key_CardExtendTag = "extendmark";
    private static final String Key_CardOriginalTag = "originalmark";
    protected static final String Key_CardExtendedLabel = "extendedlabel";
    private static final String Key_CardExtendIcon = "extendicon";
    protected static final String Key_CardExtendedFlex = "extendedflex";
    protected static final String Key_CardToExtendFlex = "toextendflex";
    protected static final String Key_CardToExtendIcon = "toextendicon";
    protected static final String Key_CardToExtendLabel = "toextendedlabel";

    /**
     * Foreground colors for the list status cell: green for enabled rows, grey for rows whose
     * deploystatus is 1.
     */
    private static final String LIST_COLOR_ENABLE = "#1BA854";
    private static final String LIST_COLOR_DISENABLE = "#999999";

    /**
     * Card background and font colors used only by genCardEnaleProps.
     */
    private static final String CARD_COLOR_ENABLE = " #ffffff";
    private static final String CARD_COLOR_DISENABLE = "#f5f5f5";

    private static final String FONT_COLOR_ENABLE = "#666666";
    private static final String FONT_COLOR_DISENABLE = "#b2b2b2";

    /**
     * Root of the cloud tree, replaced by every buildTreeNode call; getRootNode builds it when
     * this plugin instance has none yet.
     */
    private TreeNode rootNode;

    /**
     * Registers this plugin on the view icons, card action icons and labels, the main toolbar,
     * both entries, the cloud tree and both search boxes, so the handlers below receive their
     * events.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(LISTVIEW, CARDVIEW, VIEW, PREVIEW, DELETE, COLLECT, COLLECTLABEL, EXTEND, VIEW_LABEL,
                PREVIEW_LABEL, DELETE_LABEL, EXTEND_LABEL, Key_CardExtendedLabel, Key_CardExtendIcon, Key_CardToExtendIcon, Key_CardToExtendLabel);
        this.addItemClickListeners("tbar_main");
        EntryGrid treeEntryGrid = this.getView().getControl(TREEENRTYENTITY);
        treeEntryGrid.addHyperClickListener(this);
        treeEntryGrid.addDataBindListener(this);
        treeEntryGrid.addRowClickListener(this);
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.addHyperClickListener(this);
        cardEntry.addRowClickListener(this);
        TreeView treeView = this.getView().getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getView().getControl(SEARCH);
        search.addEnterListener(this);
        Search searchCloud = this.getView().getControl(SEARCHCLOUD);
        searchCloud.addEnterListener(this);
        // 按收藏、扩展状态隐藏操作列按钮
        treeEntryGrid.addPackageDataListener(pkEvent -> {
            // Runs as each grid row is packaged for the client, so each row shows one item of each
            // pair. Example: a row with iscollected true loses collect and keeps cancel_collect; a
            // row with isextended false loses extended and keeps extend. The cast assumes an
            // operation column delivers its items as the format value.
            if (pkEvent.getSource() instanceof OperationColumn) {
                if ("operationcolumnap1".equals(((OperationColumn) pkEvent.getSource()).getKey())) {
                    List<OperationColItem> opItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    boolean iscollected = pkEvent.getRowData().getBoolean(ISCOLLECTED);
                    for (OperationColItem item : opItems) {
                        if (iscollected && "collect".equals(item.getOperationKey())) {
                            item.setVisible(false);
                        }
                        if (!iscollected && "cancel_collect".equals(item.getOperationKey())) {
                            item.setVisible(false);
                        }
                    }
                } else if ("operationcolumnap".equals(((OperationColumn) pkEvent.getSource()).getKey())) {
                    List<OperationColItem> opItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    boolean isExtended = pkEvent.getRowData().getBoolean(Key_IsExtended);
                    for (OperationColItem item : opItems) {
                        if (isExtended && "extend".equals(item.getOperationKey())) {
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
     * Cancels opening the page with a message when the business-app permission check (null app id)
     * fails, so nothing is rendered for such users.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        boolean isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(null, "47150e89000000ac");
        if (!isHasPermisson) {
            e.setCancelMessage(ResManager.loadKDString("请添加业务应用的查询权限。", "EcologyAppListPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
            e.setCancel(true);
        }
    }

    /**
     * Builds the cloud tree and focuses its root, starts in card view and renders cards for the
     * bizcloudId custom parameter, where blank or absent means all clouds; a bizappId parameter
     * also selects that app's card and focuses its cloud.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        TreeView treeView = this.getControl(TREEVIEW);
        TreeNode cloudNodes = this.buildTreeNode(null);
        treeView.addNode(cloudNodes);
        treeView.focusNode(cloudNodes);
        this.getView().setVisible(false, TREEENRTYENTITY);
        this.getView().setVisible(true, ENTRYENTITY);
        // Written before markTargetPage and getSelectAppId run, since both read it to choose the
        // card entry.
        this.getPageCache().put(CURRENT_VIEW, "1");
        currentViewStyle(CARDVIEW);
        // 第一次渲染卡片视图
        String bizCloudId = (String) this.getView().getFormShowParameter().getCustomParam("bizcloudId");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        this.renderCardEntry(bizCloudId, "");
        if (StringUtils.isNotBlank(bizAppId)) {
            this.markTargetPage(bizCloudId, bizAppId);
        }
    }

    /**
     * Re-applies the cloud focus and row selection from the show parameters after data binding;
     * markTargetPage skips each step whose id is blank, so a page opened without them is
     * unaffected.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String bizCloudId = (String) this.getView().getFormShowParameter().getCustomParam("bizcloudId");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        this.markTargetPage(bizCloudId, bizAppId);
    }

    /**
     * Returns the cached root, building it from getClouds (and rewriting the cached node JSON)
     * when this instance has not built one.
     */
    protected TreeNode getRootNode() {
        if (this.rootNode == null) {
            this.buildTreeNode(null);
        }
        return this.rootNode;
    }

    /**
     * Wraps the given cloud nodes under a fixed root with id "0", the id the renderers treat as
     * all clouds; null means load every cloud via getClouds. It replaces rootNode and overwrites
     * the CACHE_TREENODE entry, so a filtered cloud search also narrows the cached node list.
     */
    private TreeNode buildTreeNode(List<TreeNode> clouds) {
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setParentid("");
        root.setText(ResManager.loadKDString("全部", "EcologyAppListPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN));
        root.setIsOpened(true);
        if (clouds == null) {
            clouds = this.getClouds();
        }
        root.setChildren(clouds);
        this.rootNode = root;
        String node = SerializationUtils.toJsonString(clouds);
        this.getPageCache().put(CACHE_TREENODE, node);
        return root;
    }

    /**
     * Handles the view switch and card action controls. CURRENT_NODE and the selected app id are
     * read first; view switches re-render that same cloud, and only collect uses the pre-read app
     * id, the other actions read the selection themselves.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        String cloudId = this.getPageCache().get(CURRENT_NODE);
        String appId = this.getSelectAppId();
        switch (key) {
            // Switching to list records "0" before rendering so later refreshes and selection
            // reads use the grid; the grid is rebuilt for the current cloud with no search text.
            case LISTVIEW:
                this.getView().setVisible(true, TREEENRTYENTITY);
                this.getView().setVisible(false, ENTRYENTITY);
                this.getPageCache().put(CURRENT_VIEW, "0");
                this.currentViewStyle(LISTVIEW);

                this.renderEntryEntity(cloudId, "");
                break;
            // Switching to cards mirrors the list branch, recording "1" and rebuilding the card
            // entry for the current cloud.
            case CARDVIEW:
                this.getView().setVisible(true, ENTRYENTITY);
                this.getView().setVisible(false, TREEENRTYENTITY);
                this.getPageCache().put(CURRENT_VIEW, "1");
                this.currentViewStyle(CARDVIEW);
                this.renderCardEntry(cloudId, "");
                break;
            case VIEW:
            case VIEW_LABEL:
                this.view();
                break;
            case PREVIEW:
            case PREVIEW_LABEL:
                this.previewApp();
                break;
            case DELETE:
            case DELETE_LABEL:
                this.delete();
                break;
            case Key_CardToExtendIcon:
            case Key_CardToExtendLabel:
                this.extendApp();
                break;
            // Opens the extension apps of the selected master app with the same arguments as the
            // extended operation in beforeDoOperation.
            case Key_CardExtendIcon:
            case Key_CardExtendedLabel:
                MyAppUtils.showExtendAppByMaster(this.getView(), this.getSelectAppId(), false);
                break;
            case COLLECT:
            case COLLECTLABEL:
                this.collect_app(appId, ENTRYENTITY);
                break;
            default:
                break;
        }
    }

    /**
     * Toolbar handler: enable passes "1" and disable passes "2" to publishApp, which compares that
     * code with the app's stored deploystatus.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String appId = this.getSelectAppId();
        String key = evt.getItemKey();
        switch (key) {
            case REFRESH:
                this.refresh();
                break;
            case ENABLE:
                this.publishApp(appId, "1");
                break;
            case DISENABLE:
                this.publishApp(appId, "2");
                break;
            default:
                break;
        }
    }

    // 双击查看
    public void entryRowDoubleClick(RowClickEvent evt) {
        // The id comes from the active view's current row; with no selection null is handed to
        // MyAppUtils.showAppDetail as is.
        String appId = this.getSelectAppId();
        MyAppUtils.showAppDetail(getView(), appId);
    }

    // 单击超级链接进入详情页面
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Same lookup as the double click, so both the hyperlink and a double click open the
        // detail page of the current row.
        String appId = this.getSelectAppId();
        MyAppUtils.showAppDetail(getView(), appId);
    }

    /**
     * Highlights the active view icon in blue and greys the other through an fc metadata update on
     * each; any value other than CARDVIEW, including null, highlights the list icon.
     */
    private void currentViewStyle(String view) {
        String viewStr = CARDVIEW;
        String activeKey = LISTVIEW;
        if (StringUtils.isNotBlank(view) && CARDVIEW.equals(view)) {
            activeKey = CARDVIEW;
            viewStr = LISTVIEW;
        }
        Map<String, Object> select = new HashMap<>();
        select.put("fc", "#3987ed");
        Map<String, Object> other = new HashMap<>();
        other.put("fc", "#999999");
        this.getView().updateControlMetadata(activeKey, select);
        this.getView().updateControlMetadata(viewStr, other);
    }

    /**
     * Validates an enable ("1") or disable ("2") request for the selected source app and opens a
     * confirmation dialog. The requested code must equal the stored deploystatus, so enabling
     * works only on an app stored with 1 and disabling only on one stored with 2; otherwise the
     * tip reports it is already in the target state. Apps whose type is not "0" and invisible apps
     * are rejected first.
     */
    private void publishApp(String bizAppId, String status) {
        String appId = this.getSelectAppId();
        if (StringUtils.isBlank(appId) || appId == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择一条记录。", "EcologyAppListPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        this.getPageCache().put(BIZAPPID, bizAppId);
        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
        String deployStatus = appObj.getString("deploystatus");
        String type = appObj.getString("type");
        if (!"0".equals(type)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择源应用", "EcologyAppListPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        if (!status.equals(deployStatus)) {
            if ("1".equals(status)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前应用已启用。", "EcologyAppListPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN));
            } else {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("当前应用已禁用。", "EcologyAppListPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN));
            }
            return;
        }
        // visible may be stored as "1" or "true"; both count as visible.
        boolean visible = "1".equals(appObj.getString("visible")) || "true".equals(appObj.getString("visible"));
        if (!visible) {
            // The message depends on the stored status: deploystatus "1" means the user was trying
            // to enable.
            String msg = "1".equals(deployStatus) ? ResManager.loadKDString("应用不可见，无法启用。", "EcologyAppListPlugin_8", BOS_DEVPORTAL_NEW_PLUGIN)
                    : ResManager.loadKDString("不可见的应用，不能禁用。", "EcologyAppListPlugin_9", BOS_DEVPORTAL_NEW_PLUGIN);
            this.getView().showMessage(msg);
            return;
        }
        // Both branches open the same upload-app form modally with the current status and app id;
        // only caption and message differ, and closing returns with REFRESHAPPLISTCALLBACK so only
        // the selected row is restyled.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("deploystatus", deployStatus);
        parameter.setCustomParam("appid", bizAppId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devportal_uploadapp");
        String appName = appObj.getLocaleString(NAME).getLocaleValue();
        if ("1".equals(deployStatus)) {
            parameter.setCaption(ResManager.loadKDString("启用应用", "EcologyAppListPlugin_10", BOS_DEVPORTAL_NEW_PLUGIN));
            parameter
                    .setCustomParam("message",
                            String.format(ResManager.loadKDString("确定启用%s吗？", "EcologyAppListPlugin_11", BOS_DEVPORTAL_NEW_PLUGIN),
                                    appName));
            parameter.setCloseCallBack(new CloseCallBack(this, REFRESHAPPLISTCALLBACK));
            this.getView().showForm(parameter);
        } else {
            parameter.setCaption(ResManager.loadKDString("禁用应用", "EcologyAppListPlugin_12", BOS_DEVPORTAL_NEW_PLUGIN));
            parameter
                    .setCustomParam("message",
                            String.format(ResManager.loadKDString("确定禁用%s吗？", "EcologyAppListPlugin_13", BOS_DEVPORTAL_NEW_PLUGIN),
                                    appName));
            parameter.setCloseCallBack(new CloseCallBack(this, REFRESHAPPLISTCALLBACK));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Opens the app relation view when the selected app is itself an extension (it has a parent
     * id) or at least one app names it as parent; otherwise the user is told there are no
     * extension apps.
     */
    private void view() {
        String appId = this.getSelectAppId();
        if (StringUtils.isBlank(appId)) {
            String info = ResManager.loadKDString("请先选择应用。", "EcologyAppListPlugin_14", BOS_DEVPORTAL_NEW_PLUGIN);
            this.getView().showTipNotification(info);
            return;
        }
        // Two independent tests feed the decision below: a non-blank parent id here and the
        // existence query on parentid next.
        String parentId = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false).getParentId();
        QFilter qFilter = new QFilter("parentid", "=", appId);
        QFilter[] qFilters = {qFilter};
        boolean flag = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, qFilters);
        if (StringUtils.isBlank(parentId) && (!flag)) {
            this.getView()
                    .showMessage(
                            ResManager.loadKDString("当前应用暂无扩展应用。", "EcologyAppListPlugin_15", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        } else {
            FormShowParameter form = new FormShowParameter();
            form.setFormId("bos_devp_bizappview");
            form.getOpenStyle().setShowType(ShowType.Modal);
            form.setCustomParam(BIZAPPID, appId);
            this.getView().showForm(form);
        }
    }

    /**
     * Previews the selected app only when its deploystatus is "2" and visible is "1". An app with
     * a main form opens that form in a new window under the app number; without a main form, open
     * type "1" opens the configured home URL and any other open type asks the user to configure a
     * home page.
     */
    private void previewApp() {
        String bizappid = this.getSelectAppId();
        if (StringUtils.isBlank(bizappid)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择应用。", "EcologyAppListPlugin_14", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // A null result is treated as an app deleted since the list was rendered, and the user is
        // asked to refresh.
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizappid, true);
        if (appMetadata == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("应用已删除，请刷新后操作。", "EcologyAppListPlugin_16", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        String bizAppNumber = appMetadata.getNumber();
        if ("2".equals(appMetadata.getAppElement().getDeployStatus()) && "1".equals(appMetadata.getAppElement().getVisible())) {
            // For devtype "2" the form is opened with the master app's number as its app id
            // instead of this app's own number.
            if ("2".equals(appMetadata.getDevType())) {
                AppMetadata oriAppMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(appMetadata.getMasterId(), true);
                bizAppNumber = oriAppMetadata.getNumber();
            }
            String mainFormId = appMetadata.getAppElement().getMainFormID();
            if (StringUtils.isNotBlank(mainFormId)) {
                DynamicObject mainFormObject = BusinessDataServiceHelper.loadSingle(mainFormId, "bos_formmeta");
                if (mainFormObject != null) {
                    String formNumber = mainFormObject.getString("number");
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setAppId(bizAppNumber);
                    fsp.setFormId(formNumber);
                    fsp.setCustomParam("appid", bizAppNumber);
                    fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                    this.getView().showForm(fsp);
                }
            } else {
                String openType = appMetadata.getAppElement().getOpenType();
                if ("1".equals(openType)) {
                    String url = appMetadata.getAppElement().getHomeURL();
                    // A home URL equal to this fixed marker value is refused with a tip instead of
                    // being opened.
                    if ("yzj".equals(url)) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("云之家应用暂不支持预览。", "EcologyAppListPlugin_18", BOS_DEVPORTAL_NEW_PLUGIN));
                    } else {
                        this.getView().openUrl(url);
                    }
                } else {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先配置应用首页。", "EcologyAppListPlugin_19", BOS_DEVPORTAL_NEW_PLUGIN));
                }
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无法预览不可见或未启用的应用。", "EcologyAppListPlugin_17", BOS_DEVPORTAL_NEW_PLUGIN));
        }
    }

    /**
     * Card-view delete: checks delete permission against this page's app id, loads the selected
     * app's number and name and hands them, with an empty session id, to
     * DevportalUtil.deleteAppConfirm.
     */
    private void delete() {
        boolean isHasPermisson =
                DevpPermissionUtils.hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(),
                        "4715e1f1000000ac");
        if (!isHasPermisson) {
            this.getView()
                    .showMessage(ResManager.loadKDString("没有删除权限，请先添加删除权限后再试。",
                            "EcologyAppListPlugin_20", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        String appId = this.getSelectAppId();
        DynamicObject appInfo = BusinessDataServiceHelper.loadSingleFromCache(appId, BOS_DEVPORTAL_BIZAPP);
        String appNumber = appInfo.getString(NUMBER);
        String appName = appInfo.getString(NAME);
        String jSession = "";
        DevportalUtil.deleteAppConfirm(appId, appNumber, appName, jSession, this.getView(), this);
    }

    /**
     * Toggles the current user's app-level shortcut for the selected card, changing the collect
     * label text on the first selected row before saving or deleting, then refreshes the whole
     * view; it needs at least one selected card because selectRows[0] is read.
     */
    private void collect() {
        String appId = this.getSelectAppId();
        CardEntry cardEntry = this.getControl(ENTRYENTITY);
        int[] selectRows = cardEntry.getSelectRows();
        Long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter(BIZAPP, "=", appId);
        QFilter qFilter1 = new QFilter("user", "=", userId);
        QFilter qFilter2 = new QFilter("bizpage", "=", "");
        QFilter[] filters = {qFilter, qFilter1, qFilter2};
        boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, filters);
        if (exists) {
            this.getModel().setValue(COLLECTLABEL,
                    ResManager.loadKDString("收藏", "EcologyAppListPlugin_23", BOS_DEVPORTAL_NEW_PLUGIN), selectRows[0]);
            String pkId = QueryServiceHelper.queryOne(BOS_DEVPORTAL_SHORTCUT, "id", filters).getString("id");
            String[] pkIds = {pkId};
            MainEntityType type = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
            DeleteServiceHelper.delete(type, pkIds);
        } else {
            this.getModel().setValue(COLLECTLABEL,
                    ResManager.loadKDString("已收藏", "EcologyAppListPlugin_31", BOS_DEVPORTAL_NEW_PLUGIN), selectRows[0]);
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_SHORTCUT);
            data.set("bizapp", appId);
            data.set("user", userId);
            data.set("bizpage", "");
            DynamicObject[] app = {data};
            SaveServiceHelper.save(app);
        }
        this.getView().updateView();
    }

    /**
     * Re-renders the active view for the cloud stored in CURRENT_NODE with no search text; any
     * view code other than "0", including a missing one, renders cards.
     */
    private void refresh() {
        String nodeId = this.getPageCache().get(CURRENT_NODE);
        String view = this.getPageCache().get(CURRENT_VIEW);
        if (StringUtils.equals("0", view)) {
            this.renderEntryEntity(nodeId, "");
        } else {
            this.renderCardEntry(nodeId, "");
        }
    }

    /**
     * Returns the app id of the current row in the visible entry, or null when that entry has no
     * selected row; list rows store it in APPID and cards in CARDID.
     */
    private String getSelectAppId() {
        String bizAppId;
        if ("0".equals(this.getPageCache().get(CURRENT_VIEW))) {
            EntryGrid entryGrid = this.getView().getControl(TREEENRTYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length < 1) {
                return null;
            }
            // selectRows only confirms that something is selected; the value is read at the
            // model's current row index.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(TREEENRTYENTITY);
            bizAppId = (String) this.getModel().getValue(APPID, rowIndex);
        } else {
            EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length < 1) {
                return null;
            }
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            bizAppId = (String) this.getModel().getValue(CARDID, rowIndex);
        }
        return bizAppId;
    }

    /**
     * Stores the clicked cloud id before rendering so later refreshes and view switches stay on
     * it; clicking the root ("0") shows every cloud.
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String view = this.getPageCache().get(CURRENT_VIEW);
        this.getPageCache().put(CURRENT_NODE, nodeId);
        if (StringUtils.equals("0", view)) {
            this.renderEntryEntity(nodeId, "");
        } else {
            this.renderCardEntry(nodeId, "");
        }
    }

    /**
     * Builds one tree node per business cloud that owns at least one source app (type "0") from an
     * ISV other than the current one and the excluded fixed value. The cloud ids are loaded in one
     * cache call whose result map is keyed by id, so repeated ids yield one node. Each node gets
     * parent "0" so it hangs under the root from buildTreeNode.
     */
    private List<TreeNode> getClouds() {
        List<TreeNode> clouds = new ArrayList<>(10);
        List<String> cloudIds = new ArrayList<>(10);
        List<QFilter> filters = new ArrayList<>(10);
        String isv = ISVService.getISVInfo().getId();
        filters.add(new QFilter(ISV, "<>", isv));
        filters.add(new QFilter(ISV, "<>", "kingdee"));
        filters.add(new QFilter("type", "=", "0"));
        Map<Object, DynamicObject> appList = getAppList(filters);
        for (Map.Entry<Object, DynamicObject> entry : appList.entrySet()) {
            DynamicObject app = entry.getValue();
            DynamicObject bizCloud = app.getDynamicObject(BIZCLOUD);
            // Apps without a cloud contribute "" to the id list.
            String cloudId = bizCloud == null ? "" : bizCloud.getString("id");
            cloudIds.add(cloudId);
        }
        Map<Object, DynamicObject> bizClouds =
                BusinessDataServiceHelper.loadFromCache(cloudIds.toArray(), "bos_devportal_bizcloud");
        for (Map.Entry<Object, DynamicObject> entry : bizClouds.entrySet()) {
            DynamicObject cloud = entry.getValue();
            // One fixed cloud id never becomes a node; getAppList excludes the same id from every
            // app query.
            if ("2HGKCE94QELW".equalsIgnoreCase(cloud.getString("id")))
                continue;
            TreeNode node = new TreeNode();
            node.setId(cloud.getString("id"));
            node.setParentid("0");
            node.setText(cloud.getString("name"));
            clouds.add(node);
        }
        return clouds;
    }

    /**
     * Fills the list grid as a two-level tree: each source app matching the ISV, cloud and search
     * filters is followed by all apps whose masterid is that app, and child rows get the parent
     * row's id as pid. Example: sources A and B, where A has extensions A1 and A2, give four rows
     * A, A1, A2, B, with A1 and A2 pointing at A's row. The extension query uses only masterid
     * plus getAppList's own filters, not the search text.
     */
    private void renderEntryEntity(String cloud, String searchText) {
        List<QFilter> filters = new ArrayList<>(10);
        String isv = ISVService.getISVInfo().getId();
        filters.add(new QFilter(ISV, "<>", isv));
        filters.add(new QFilter(ISV, "<>", "kingdee"));
        filters.add(new QFilter(ISV, "<>", ""));
        // Blank or "0", the root node id, means no cloud restriction.
        if (StringUtils.isNotBlank(cloud) && !StringUtils.equals("0", cloud)) {
            filters.add(new QFilter(BIZCLOUD, "=", cloud));
        }
        if (StringUtils.isNotBlank(searchText)) {
            // Example: search text "crm" becomes the pattern "%crm%" and matches anywhere in
            // number or name.
            String text = String.format("%s%s%s", "%", searchText, "%");
            QFilter filter = new QFilter(NUMBER, "like", text);
            QFilter filter1 = new QFilter(NAME, "like", text);
            filter = filter.or(filter1);
            filters.add(filter);
        }
        Map<Object, DynamicObject> appList = getAppList(filters);
        // The grid is emptied before the empty check, so a search with no hits leaves no rows.
        this.getModel().deleteEntryData(TREEENRTYENTITY);
        if (appList.isEmpty()) {
            return;
        }
        // LinkedHashMap keeps the source apps in appList's iteration order, and that order sets
        // the row order.
        Map<Object, DynamicObject> originApps = new LinkedHashMap<>(16);
        Map<Object, DynamicObject> extApps = new HashMap<>(16);
        Set<Object> appIds = new HashSet<>(16);
        for (Map.Entry<Object, DynamicObject> entry : appList.entrySet()) {
            DynamicObject app = entry.getValue();
            String type = app.getString("type");
            if (StringUtils.equals("0", type)) {
                appIds.add(entry.getKey());
                originApps.put(entry.getKey(), entry.getValue());
            }
        }
        // getAppList appended its own conditions to this list, so it has to be cleared before it
        // is reused for the extension query.
        filters.clear();
        filters.add(new QFilter("masterid", "in", appIds));
        Map<Object, DynamicObject> exts = getAppList(filters);
        if (exts != null) {
            extApps.putAll(exts);
        }
        // Extensions are grouped by their masterid string and looked up below by the source app's
        // map key, so both must carry the same id value for an extension to be placed under its
        // source.
        HashMap<Object, List<DynamicObject>> extGroup = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : extApps.entrySet()) {
            DynamicObject app = entry.getValue();
            String masterid = app.getString("masterid");
            List<DynamicObject> list = extGroup.get(masterid);
            if (list == null) {
                list = new ArrayList<>(10);
            }
            list.add(app);
            extGroup.put(masterid, list);
        }
        int extLength = extApps.size(), oriLength = originApps.size();
        List<String> collectedApps = getCollectedApps();
        Set<String> extendInheritPath = MyAppUtils.getExtendInheritPath(false);
        // Rows for every source and extension are created in one batch and then filled in place,
        // so index must advance exactly once per filled row.
        this.getModel().batchCreateNewEntryRow(TREEENRTYENTITY, oriLength + extLength);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENRTYENTITY);
        List<CellStyle> cellStyles = new ArrayList<>(extLength + oriLength);
        int index = 0;
        for (Map.Entry<Object, DynamicObject> oriAppInfo : originApps.entrySet()) {
            DynamicObject oriApp = oriAppInfo.getValue();
            DynamicObject row = entryEntity.get(index);
            // Source apps get pid 0, which marks them as top-level rows.
            renderRow(oriApp, row, 0L, collectedApps, cellStyles, index, extendInheritPath);
            index++;
            List<DynamicObject> extApp = extGroup.get(oriAppInfo.getKey());
            if (extApp != null) {
                // Children point at the parent row's id field, not at the parent app id.
                long pid = row.getLong(ID);
                for (DynamicObject extendApp : extApp) {
                    DynamicObject rowInfo = entryEntity.get(index);
                    renderRow(extendApp, rowInfo, pid, collectedApps, cellStyles, index, extendInheritPath);
                    index++;
                }
            }
        }
        // Cell styles are applied after the grid update; each style was built with the index of
        // the row it belongs to.
        this.getView().updateView(TREEENRTYENTITY);
        EntryGrid entryGrid = this.getView().getControl(TREEENRTYENTITY);
        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * Copies one app into a list row and adds its status color style for row index: deploystatus 1
     * gets the grey color, any other value the green one. iscollected and isextended are stored as
     * 1 or 0, which the operation column listener in initialize reads to hide items.
     */
    private void renderRow(DynamicObject app, DynamicObject row, Long pid, List<String> collectApps,
                           List<CellStyle> cellStyles, int index, Set<String> extendInheritPath) {
        int status = app.getInt("deploystatus");
        if (status == 1) {
            cellStyles.add(genStyle(STATUS, index, LIST_COLOR_DISENABLE));
        } else {
            cellStyles.add(genStyle(STATUS, index, LIST_COLOR_ENABLE));
        }
        // Example: an app id found in extendInheritPath gives 1, so the row shows extended instead
        // of extend.
        int isExtended = extendInheritPath.contains(app.getString(ID)) ? 1 : 0;
        row.set("pid", pid);
        row.set(NUMBER, app.getString(NUMBER));
        row.set(APPID, app.getString(ID));
        row.set(NAME, app.getString(NAME));
        row.set(ISV, app.getString(ISV));
        row.set(BIZCLOUD, app.getDynamicObject(BIZCLOUD));
        row.set(VERSION, app.getString(VERSION));
        row.set(STATUS, status);
        row.set(ISCOLLECTED, collectApps.contains(app.getString(ID)) ? 1 : 0);
        row.set(Key_IsExtended, isExtended);
    }

    /**
     * Builds a foreground color style for one cell; a blank color falls back to the grey disabled
     * color.
     */
    private CellStyle genStyle(String key, int i, String foreColor) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(key);
        cellStyle.setRow(i);
        cellStyle.setForeColor(StringUtils.isBlank(foreColor) ? LIST_COLOR_DISENABLE : foreColor);
        return cellStyle;
    }

    /**
     * Fills the card entry with source apps only (type "0"), using the same ISV, cloud and search
     * filters as the list, one card per app in appList's iteration order; extensions get no cards
     * of their own.
     */
    private void renderCardEntry(String cloud, String searchText) {
        List<QFilter> filters = new ArrayList<>();
        String isv = ISVService.getISVInfo().getId();
        filters.add(new QFilter(ISV, "<>", isv));
        filters.add(new QFilter(ISV, "<>", "kingdee"));
        filters.add(new QFilter(ISV, "<>", ""));
        filters.add(new QFilter("type", "=", "0"));
        if (StringUtils.isNotBlank(cloud) && !StringUtils.equals("0", cloud)) {
            filters.add(new QFilter(BIZCLOUD, "=", cloud));
        }
        if (StringUtils.isNotBlank(searchText)) {
            String text = String.format("%s%s%s", "%", searchText, "%");
            QFilter filter = new QFilter(NUMBER, "like", text);
            QFilter filter1 = new QFilter(NAME, "like", text);
            filter = filter.or(filter1);
            filters.add(filter);
        }
        Map<Object, DynamicObject> appList = this.getAppList(filters);
        // With no hits the entry is cleared and pushed to the client right away, so old cards do
        // not stay on screen.
        if (appList.isEmpty()) {
            this.getModel().deleteEntryData(ENTRYENTITY);
            this.getView().updateView(ENTRYENTITY);
            return;
        }
        this.getModel().deleteEntryData(ENTRYENTITY);
        List<String> collectedApps = getCollectedApps();
        // The collected ids and the extend path are fetched once per render and shared by every
        // card.
        Set<String> extendInheritPath = MyAppUtils.getExtendInheritPath(false);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, appList.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        int index = 0;
        for (Map.Entry<Object, DynamicObject> app : appList.entrySet()) {
            DynamicObject appInfo = app.getValue();
            DynamicObject row = entryEntity.get(index);
            renderCardRow(appInfo, row, entryGrid, collectedApps, index, extendInheritPath);
            index++;
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Fills one card and switches its child panels at the same index. The extended panel shows for
     * apps in extendInheritPath and the to-extend panel for the rest; the disabled tag shows
     * unless deploystatus is 2. Collect icon styling comes from getCollectProps.
     */
    private void renderCardRow(DynamicObject app, DynamicObject row, EntryGrid entryGrid, List<String> collectApps,
                               int index, Set<String> extendInheritPath) {
        String domainUrl = UrlService.getDomainContextUrl();
        String image = app.getString(IMAGE);
        // Image paths are made root-relative before the domain context URL is prefixed, e.g.
        // "img/a.png" becomes the domain URL followed by "/img/a.png".
        if (StringUtils.isNotBlank(image) && !image.startsWith("/")) {
            image = "/" + image;
        }
        // isExtended is kept as 1 or 0 so the same value can be stored in the row and drive the
        // two panel toggles.
        int isExtended = extendInheritPath.contains(app.getString(ID)) ? 1 : 0;
        ((CardEntry) entryGrid).setChildVisible(isExtended == 1, index, Key_CardExtendedFlex);
        ((CardEntry) entryGrid).setChildVisible(isExtended == 0, index, Key_CardToExtendFlex);
        int deploystatus = app.getInt("deploystatus");
        ((CardEntry) entryGrid).setChildVisible(deploystatus != 2, index, Key_CardDisabledTag);
        String masterId = app.getString("masterid");
        // A blank masterid marks a source app, which gets the original tag; any app with a master
        // gets the extension tag.
        boolean isOrigin = StringUtils.isBlank(masterId);
        ((CardEntry) entryGrid).setChildVisible(!isOrigin, index, Key_CardExtendTag);
        ((CardEntry) entryGrid).setChildVisible(isOrigin, index, Key_CardOriginalTag);
        row.set(CARDIMAGE, domainUrl + image);
        row.set(CARDNAME, app.getString(NAME));
        row.set(CARDNUMBER, app.getString(NUMBER));
        row.set(CARDISV, app.getString(ISV));
        row.set(CARDCLOUD, app.getDynamicObject(BIZCLOUD).getString(NAME));
        row.set(CARDID, app.getString(ID));
        String name = app.getString(NAME);
        String description = app.getString(DESCRIPTION);
        // A blank description is replaced by the app name.
        description = StringUtils.isBlank(description) ? name : description;
        row.set(Key_CardDescription, description);
        row.set(CARDSTATUS, deploystatus);
        Map<String, Object> collectProps = getCollectProps(collectApps.contains(app.getString(ID)));
        entryGrid.setCustomProperties(ENTRYENTITY, index, collectProps);
        row.set(Key_CardIsExtended, isExtended);
    }

    /**
     * Routes dialog returns by action id: the enable/disable dialog restyles the current row; a
     * delete confirmation with return data deletes the app and refreshes. The extend layout dialog
     * hands its result to the extend guide tagged with showType "applist", or just refreshes when
     * closed without data. The guide's return refreshes the list and marks the current row as
     * extended.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (REFRESHAPPLISTCALLBACK.equals(e.getActionId())) {
            this.handleRefreshAppPublish();
        } else if ("deleteAllAPPCallBack".equals(e.getActionId()) && e.getReturnData() != null) {
            this.handleDeleteAllAppCallBack(e);
        } else if ("appExtendsWindowClose".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                Map retMap = (Map) e.getReturnData();
                retMap.put("showType", "applist");
                MyAppUtils.showExtendGuide(this.getView(), this, retMap);
            } else {
                this.refresh();
            }
        } else if ("appGuideWindowClose".equals(e.getActionId())) {
            Map retMap = (Map) e.getReturnData();
            if (retMap != null) {
                String bizappId = (String) retMap.get("bizappId");
                String cloudId = (String) retMap.get("bizcloudId");
                // The guide may return an app id without a cloud id; the cloud id is then read
                // from the app, falling back to "" when the app or its cloud is missing.
                if (StringUtils.isNotBlank(bizappId) && StringUtils.isBlank(cloudId)) {
                    DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(bizappId, BOS_DEVPORTAL_BIZAPP);
                    DynamicObject cloud = app == null ? null : (DynamicObject) app.get("bizcloud");
                    cloudId = cloud == null ? "" : cloud.getString("id");
                }
                // afterExtend runs after refresh, so its flag change is applied to the current row
                // of the rebuilt entry.
                this.refresh();
                this.afterExtend(1, cloudId, bizappId);
            }
        }
    }

    /**
     * Reloads the selected app's deploystatus from metadata and restyles only that row; nothing
     * happens when the active entry has no selection. A missing view code is handled as the list
     * view here.
     */
    private void handleRefreshAppPublish() {
        String currView = this.getPageCache().get(CURRENT_VIEW);
        String entryEntityKey = ENTRYENTITY;
        String idKey = CARDID;
        if (currView == null || "0".equals(currView)) {
            entryEntityKey = TREEENRTYENTITY;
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
        // A blank status counts as 1 (disabled): "" gives 1, "2" gives 2.
        int currentStatus = StringUtils.isBlank(status) ? 1 : Integer.parseInt(status);
        this.renderEnableStyle(currView, currentStatus);
    }

    /**
     * Expects the dialog's return data as a JSON string; a non-blank delapp field triggers
     * deletion of the app described by the page-cache entries deleteAppConfirm stored, followed by
     * a refresh.
     */
    private void handleDeleteAllAppCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            JSONObject returnMsg = JSONObject.parseObject((String) e.getReturnData());
            String delapp = returnMsg.getString("delapp");
            if (StringUtils.isNotBlank(delapp)) {
                // The values are read and the entries removed before DevportalUtil.deleteAppSource
                // runs, so a repeated callback finds no cached values.
                String bizAppId = this.getPageCache().get(BIZAPPID);
                String bizAppNum = this.getPageCache().get(BIZAPPNUMBER);
                String pageId = this.getPageCache().get(PAGEID);
                String bizcloudid = this.getPageCache().get(BIZCLOUDID);
                this.getPageCache().remove(BIZAPPNUMBER);
                this.getPageCache().remove(BIZAPPID);
                this.getPageCache().remove(PAGEID);
                this.getPageCache().remove(BIZCLOUDID);
                DevportalUtil.deleteAppSource(bizAppId, bizAppNum, pageId, "", bizcloudid, this.getView());
                this.refresh();
            }
        }
    }

    /**
     * Returns card panel colors keyed by the card flex panel: white background with dark grey text
     * when enabled, light grey background with pale grey text when disabled.
     */
    @Deprecated
    private Map<String, Object> genCardEnaleProps(boolean enable) {
        String bc = CARD_COLOR_DISENABLE;
        String fc = FONT_COLOR_DISENABLE;
        if (enable) {
            bc = CARD_COLOR_ENABLE;
            fc = FONT_COLOR_ENABLE;
        }
        Map<String, Object> root = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("bc", bc);
        map.put("fc", fc);
        root.put("cardentryflexpanelap2", map);
        return root;
    }

    /**
     * Writes the new status into the current row of the active view. In list view the row is
     * refreshed and the status colors are rebuilt for every row; in card view cardstatus is set
     * and the disabled tag shows unless the status is 2.
     */
    protected void renderEnableStyle(String currView, int current) {
        if (currView == null || "0".equals(currView)) {
            int index = this.getModel().getEntryCurrentRowIndex(TREEENRTYENTITY);
            this.getModel().setValue(STATUS, current, index);
            this.getView().updateView(TREEENRTYENTITY, index);
            // Each style is addressed by row index, so all rows are styled again; e.g. statuses
            // [1, 2] give grey at row 0 and green at row 1.
            DynamicObjectCollection rows = this.getModel().getEntryEntity(TREEENRTYENTITY);
            List<CellStyle> cellStyles = new ArrayList<>(1);
            if (rows != null && !rows.isEmpty()) {
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    int status = row.getInt(STATUS);
                    if (status == 1) {
                        cellStyles.add(genStyle(STATUS, i, LIST_COLOR_DISENABLE));
                    } else {
                        cellStyles.add(genStyle(STATUS, i, LIST_COLOR_ENABLE));
                    }
                }
            }
            EntryGrid entryGrid = this.getControl(TREEENRTYENTITY);
            entryGrid.setCellStyle(cellStyles);
        } else {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            this.getModel().setValue(CARDSTATUS, current, rowIndex);
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            ((CardEntry) entryGrid).setChildVisible(current != 2, rowIndex, Key_CardDisabledTag);
        }
    }

    /**
     * Loads business apps with the listed fields, newest modification first, after appending more
     * conditions to the caller's list: the app's cloud must not be a model cloud, run-mode
     * blacklist filters on the app id apply when any exist, and one fixed cloud id is excluded.
     * Because the caller's list changes, a caller that reuses it must clear it first.
     */
    private Map<Object, DynamicObject> getAppList(List<QFilter> filters) {
        String selectFields =
                "id, number, name, masterid, parentid, isv, bizcloud, deploystatus, industry, version, image, modifier, description, type, modifydate";
        filters.add(new QFilter("bizcloud.ismodel", "=", false));
        QFilter[] RunMFilters = RunModeServiceHelper.getAppIdBlacklistFilters(null, "id");
        if (RunMFilters != null) {
            filters.addAll(Arrays.asList(RunMFilters));
        }
        filters.add(new QFilter("bizcloud", "!=", "2HGKCE94QELW"));
        Map<Object, DynamicObject> bizApp = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_BIZAPP, selectFields,
                filters.toArray(new QFilter[filters.size()]), "modifydate desc");
        return bizApp;
    }

    /**
     * The app search box re-renders the active view across all clouds and focuses the root by id
     * "0", leaving CURRENT_NODE as it was. The cloud search box rebuilds the tree with the clouds
     * whose name contains the text (case-sensitive), or with all clouds when the text is blank.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        Search search = (Search) searchEnterEvent.getSource();
        String text = searchEnterEvent.getText();
        String view = this.getPageCache().get(CURRENT_VIEW);
        if (StringUtils.equals(SEARCH, search.getKey())) {
            if (StringUtils.equals("0", view)) {
                this.renderEntryEntity("", text);
            } else {
                this.renderCardEntry("", text);
            }
            TreeView tv = this.getControl(TREEVIEW);
            TreeNode root = new TreeNode();
            root.setId("0");
            // Only the root id is set on this node; the tree is not rebuilt for an app search.
            tv.focusNode(root);
        } else if (StringUtils.equals(SEARCHCLOUD, search.getKey())) {
            // The cloud list is queried again on each search instead of being read from the cached
            // node JSON.
            List<TreeNode> clouds = this.getClouds();
            List<TreeNode> nodes = new ArrayList<>(10);
            if (StringUtils.isBlank(text)) {
                nodes.addAll(clouds);
            } else {
                for (TreeNode node : clouds) {
                    String cloudName = node.getText();
                    if (cloudName.contains(text)) {
                        nodes.add(node);
                    }
                }
            }
            // buildTreeNode also replaces rootNode and the cached node JSON with this filtered
            // list.
            TreeNode root = this.buildTreeNode(nodes);
            TreeView treeView = this.getView().getControl(TREEVIEW);
            treeView.addNode(root);
            treeView.updateNode(root);
        }
    }

    /**
     * Handles the list grid's operation column items, which arrive as Donothing operations
     * identified by operation key; collect targets the list entry so its operation items are
     * toggled instead of card styles, and delete goes through deleteAppConfirm.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Donothing) {
            Donothing op = (Donothing) (args.getSource());
            String key = op.getOperateKey();
            switch (key) {
                case "extend":
                    this.extendApp();
                    break;
                case "extended":
                    MyAppUtils.showExtendAppByMaster(this.getView(), this.getSelectAppId(), false);
                    break;
                case "collect":
                case "cancel_collect":
                    this.collect_app(this.getSelectAppId(), TREEENRTYENTITY);
                    break;
                case "delete":
                    String appId = this.getSelectAppId();
                    this.deleteAppConfirm(appId);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Toggles the current user's app-level shortcut for the given app: an existing record is
     * deleted and logged as uncollect, otherwise one is saved and logged as collect. List rows
     * then get the new iscollected value with the item that no longer applies hidden; cards get
     * the collect icon style. Example: after collecting, iscollected becomes 1 and collect is
     * hidden, leaving cancel_collect.
     */
    private void collect_app(String bizAppId, String entryEntityKey) {
        Long userid = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter(BIZAPP, "=", bizAppId);
        QFilter qFilter1 = new QFilter("user", "=", userid);
        QFilter qFilter2 = new QFilter(BIZPAGE, "=", " ");
        QFilter[] filters = {qFilter, qFilter1, qFilter2};
        // The row index is read before the database change and used for all row updates below.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
        int iscollected = 0;
        boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, filters);
        if (exists) {
            String pkId = QueryServiceHelper.queryOne(BOS_DEVPORTAL_SHORTCUT, "id", filters).getString("id");
            String[] pkIds = {pkId};
            MainEntityType type = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
            DeleteServiceHelper.delete(type, pkIds);
            this.addLog(BOS_DEVPORTAL_BIZAPP,
                    ResManager.loadKDString("取消收藏", "EcologyAppListPlugin_21", BOS_DEVPORTAL_NEW_PLUGIN),
                    ResManager.loadKDString("取消应用的收藏", "EcologyAppListPlugin_29", BOS_DEVPORTAL_NEW_PLUGIN));
        } else {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_SHORTCUT);
            obj.set("user", userid);
            obj.set("bizapp", bizAppId);
            obj.set("bizpage", "");
            DynamicObject[] objs = {obj};
            SaveServiceHelper.save(objs);
            this.addLog(BOS_DEVPORTAL_BIZAPP,
                    ResManager.loadKDString("收藏", "EcologyAppListPlugin_23", BOS_DEVPORTAL_NEW_PLUGIN),
                    ResManager.loadKDString("添加应用的收藏", "EcologyAppListPlugin_30", BOS_DEVPORTAL_NEW_PLUGIN));
            iscollected = 1;
        }
        if (TREEENRTYENTITY.equals(entryEntityKey)) {
            EntryGrid treeEntryGrid = this.getControl(entryEntityKey);
            List<String> opeIds = new ArrayList<>();
            if (iscollected == 1) {
                opeIds.add("collect");
            } else {
                opeIds.add("cancel_collect");
            }
            this.getModel().setValue(ISCOLLECTED, iscollected, rowIndex);
            treeEntryGrid.hideOperateItems("operationcolumnap1", rowIndex, opeIds);
            this.getView().updateView(entryEntityKey, rowIndex);
        } else {
            EntryGrid entryGrid = this.getView().getControl(entryEntityKey);
            if (iscollected == 1) {
                Map<String, Object> collectStyle = getCollectProps(true);
                entryGrid.setCustomProperties(entryEntityKey, rowIndex, collectStyle);
            } else {
                Map<String, Object> collectStyle = getCollectProps(false);
                entryGrid.setCustomProperties(entryEntityKey, rowIndex, collectStyle);
            }
        }
        if (iscollected == 1) {
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("收藏成功。", "EcologyAppListPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
        } else {
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("取消收藏成功。", "EcologyAppListPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
        }
    }

    /**
     * Overridable; by default forwards to AppUtils.addLog with the business app entity key as id.
     */
    protected void addLog(String id, String opName, String opDescription) {
        AppUtils.addLog(id, opName, opDescription);
    }

    /**
     * Builds custom properties for the card's collect icon: collected cards get the selected icon
     * class in orange (#FF991C), others the plain icon class in grey (#666).
     */
    private Map<String, Object> getCollectProps(boolean isCollected) {
        String fontClass = "kdfont kdfont-shoucang";
        String fc = "#666";
        Map<String, Object> map = new HashMap<>();
        if (isCollected) {
            fontClass = "kdfont kdfont-shoucangxuanzhong";
            fc = "#FF991C";
        }
        Map<String, Object> style = new HashMap<>();
        map.put("fc", fc);
        map.put("fontClass", fontClass);
        style.put("collecticon", map);
        return style;
    }

    /**
     * Opens the app layout form in ADDNEW mode as an EXTEND_APP for the selected app, passing the
     * app's cloud id and number taken from its runtime info. It stops with a message when nothing
     * is selected, when the permission check against this page's app id fails, or when an
     * extension already exists. The dialog returns through appExtendsWindowClose.
     */
    private void extendApp() {
        String bizAppId = this.getSelectAppId();
        if (StringUtils.isBlank(bizAppId)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择应用。", "EcologyAppListPlugin_14", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        String appNumber = MetadataDao.getAppNumberByAppId(bizAppId);
        String currentApp = BizAppServiceHelp.getAppRuntimeInfo(appNumber);
        // The runtime info is a JSON string; its cloudId and cloudNum entries become the custom
        // parameters below.
        Map<String, Object> currectAppMap = JSONObject.parseObject(currentApp, Map.class);
        String bizCloudId = (String) currectAppMap.get("cloudId");
        String bizCloudNumber = (String) currectAppMap.get("cloudNum");
        boolean isHasPermisson = DevpPermissionUtils
                .hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(), "47156aff000000ac");
        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。",
                    "EcologyAppListPlugin_25", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // 判断只能扩展一次
        String countNumber = DevportalUtil.getParallelExtCountByIsv(bizAppId, BOS_DEVPORTAL_BIZAPP, "parentid");
        // Any count other than "0" blocks the request, so each app can be extended only once.
        if (!"0".equals(countNumber)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该应用只允许扩展1次。", "EcologyAppListPlugin_26", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bos_devpn_app_layout");
        parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
        parameter.setCustomParam("bizcloudnumber", bizCloudNumber);
        parameter.setCustomParam("apptype", "EXTEND_APP");
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("openType", "devnew");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCaption(
                ResManager.loadKDString("扩展应用", "EcologyAppListPlugin_27", BOS_DEVPORTAL_NEW_PLUGIN));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "appExtendsWindowClose"));
        // Cached only after every check passed, just before the dialog opens.
        this.getPageCache().put(KEY_BIZCLOUDID, bizCloudId);
        this.getView().showForm(parameter);
    }

    /**
     * List-view delete: refuses when an app detail page recorded for this app is still open, when
     * the app no longer exists, or without delete permission. Otherwise it stores id, number, page
     * id, cloud id and an empty session id in the page cache for handleDeleteAllAppCallBack, then
     * asks DevportalUtil to confirm.
     */
    private void deleteAppConfirm(String bizAppId) {
        // The key is the prefix plus the app id, e.g. app 123 gives "AppDetailPageId123"; the
        // block applies only when that id still resolves to an open view.
        String appPageId = getPageCache().get(APP_PAGE_ID + bizAppId);
        if (StringUtils.isNotBlank(appPageId) && this.getView().getView(appPageId) != null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("应用已在页签中打开，无法删除。", "EcologyAppListPlugin_28", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
        if (appObj == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("应用已删除，请刷新后操作。", "EcologyAppListPlugin_16", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        boolean isHasPermisson = DevpPermissionUtils
                .hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(), "4715e1f1000000ac");
        if (!isHasPermisson) {
            this.getView()
                    .showMessage(ResManager.loadKDString("没有删除权限，请先添加删除权限后再试。", "EcologyAppListPlugin_20", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        String bizAppNumber = appObj.getString("number");
        String pageId = this.getView().getPageId();
        DynamicObject bizCloud = appObj.getDynamicObject(BIZCLOUD);
        String bizcloudid = bizCloud == null ? "" : bizCloud.getString("id");
        String bizAppName = appObj.getString(NAME);
        String jSessionId = "";
        // These entries must be written before the confirmation opens, because the close callback
        // reads them to know which app to delete.
        this.getPageCache().put(BIZAPPID, bizAppId);
        this.getPageCache().put(BIZAPPNUMBER, bizAppNumber);
        this.getPageCache().put(PAGEID, pageId);
        this.getPageCache().put(KEY_BIZCLOUDID, bizcloudid);
        this.getPageCache().put(JSESSIONID, jSessionId);
        DevportalUtil.deleteAppConfirm(bizAppId, bizAppNumber, bizAppName, jSessionId, this.getView(), this);
    }

    // 获取当前用户的收藏应用id数组
    private static List<String> getCollectedApps() {
        // Queries the shortcut records of the current user whose bizpage is a single space and
        // returns their bizapp ids in query order; renderers test each row with contains.
        QFilter q1 = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        QFilter q3 = new QFilter("bizpage", "=", " ");
        QFilter[] filters = {q1, q3};
        DynamicObjectCollection querys = QueryServiceHelper.query(BOS_DEVPORTAL_SHORTCUT, "bizapp", filters);
        List<String> collectedAppIds = new ArrayList<>(querys.size());
        for (int i = 0; i < querys.size(); i++) {
            DynamicObject dynamicObject = querys.get(i);
            String bizAppId = dynamicObject.getString("bizapp");
            collectedAppIds.add(bizAppId);
        }
        return collectedAppIds;
    }

    /**
     * Marks the current row of the active view as extended (1) or not (0): list rows get the
     * isextended value and the matching operation item hidden, cards switch between the extended
     * and to-extend panels. A missing view code is handled as the list view.
     */
    private void afterExtend(int isExtended, String cloudId, String bizAppId) {
        String entryEntityKey = ENTRYENTITY;
        String currView = this.getPageCache().get(CURRENT_VIEW);
        if (currView == null || "0".equals(currView)) {
            entryEntityKey = TREEENRTYENTITY;
        }
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
        if (TREEENRTYENTITY.equals(entryEntityKey)) {
            EntryGrid treeEntryGrid = this.getControl(entryEntityKey);
            List<String> opeIds = new ArrayList<>();
            if (isExtended == 1) {
                opeIds.add("extend");
            } else {
                opeIds.add("extended");
            }
            this.getModel().setValue(Key_IsExtended, isExtended, rowIndex);
            treeEntryGrid.hideOperateItems("operationcolumnap1", rowIndex, opeIds);
            this.getView().updateView(entryEntityKey, rowIndex);
        } else {
            this.getModel().setValue(Key_CardIsExtended, isExtended, rowIndex);
            EntryGrid entryGrid = this.getControl(entryEntityKey);
            ((CardEntry) entryGrid).setChildVisible(isExtended == 1, rowIndex, Key_CardExtendedFlex);
            ((CardEntry) entryGrid).setChildVisible(isExtended == 0, rowIndex, Key_CardToExtendFlex);
        }
    }

    /**
     * Focuses the tree node for the given cloud and selects every row of the active entry whose
     * app id equals bizAppId; a blank id skips its step.
     */
    protected void markTargetPage(String bizCloudId, String bizAppId) {
        if (StringUtils.isNotBlank(bizCloudId)) {
            TreeView tView = this.getControl(TREEVIEW);
            // getRootNode builds the tree on demand, so the lookup works even when this instance
            // has not built it yet.
            TreeNode node = this.getRootNode().getTreeNode(bizCloudId, 10);
            tView.focusNode(node);
        }
        if (StringUtils.isNotBlank(bizAppId)) {
            String entryEntityKey = ENTRYENTITY;
            String idKey = CARDID;
            String currView = this.getPageCache().get(CURRENT_VIEW);
            if (currView == null || "0".equals(currView)) {
                entryEntityKey = TREEENRTYENTITY;
                idKey = APPID;
            }
            EntryGrid grid = this.getControl(entryEntityKey);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryEntityKey);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject info = entryEntity.get(i);
                // Every matching row is selected, not only the first one found.
                if (bizAppId.equals(info.getString(idKey))) {
                    grid.selectRows(i, true);
                }
            }
        }
    }

    /**
     * Builds custom properties that set the extend label text, keyed by EXTEND_LABEL: the extended
     * wording when true, the plain extend wording otherwise.
     */
    protected Map<String, Object> genExtendProps(boolean isExtended) {
        String text = ResManager.loadKDString("扩展", "EcologyAppListPlugin_32", BOS_DEVPORTAL_NEW_PLUGIN);
        if (isExtended) {
            text = ResManager.loadKDString("已扩展", "EcologyAppListPlugin_33", BOS_DEVPORTAL_NEW_PLUGIN);
        }
        Map<String, Object> root = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("text", text);
        root.put(EXTEND_LABEL, map);
        return root;
    }

}
