/*
 * Drives the developer portal's application list: a tree of business clouds on the left, and on
 * the right the apps of the focused cloud, shown either as a tree grid (list view) or as a card
 * entry (card view). initialize registers the listeners. afterCreateNewData builds the cloud tree,
 * fills the card view and can focus a cloud and app passed in as custom parameters. Tree clicks,
 * searches and view-toggle clicks all end in the three-argument refreshView, which loads the
 * current ISV's apps, groups extension apps under their master app and fills whichever entry is
 * active. State shared between calls lives in the page cache: the serialized cloud nodes, the last
 * clicked node id and the current view mode ("0" list, "1" card). The rootNode field also holds
 * the last built tree.
 */
package kd.bos.newdevportal.app.my;

import kd.bos.devportal.bizobjext.DevpPermissionUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.url.UrlService;

/**
 * 开发管理-我的应用的列表插件类，提供打开表单、设置页面缓存、加载自定义控件、初始化表单插件数据
 */
public class MyAppList extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, EntryGridBindDataListener {

    /**
     * Control keys on the form: the cloud tree, the list-view tree grid, the card-view entry, the
     * two view toggle buttons and the two search boxes.
     */
    private static final String Key_TreeView = "treeviewap";

    protected static final String Key_TreeEntryEntity = "treeentryentity";

    protected static final String Key_EntryEntity = "entryentity";

    private static final String Key_ListView = "listview";

    private static final String Key_CardView = "cardview";

    protected static final String Key_Search = "search";

    protected static final String Key_SearchCloud = "searchcloud";

    /**
     * Page cache ids for the serialized cloud nodes, the last clicked tree node id and the current
     * view mode.
     */
    private static final String CacheId_TreeNodes = "nodes";

    private static final String CacheId_CurrNode = "currnode";

    protected static final String CacheId_CurrView = "currview";

    /**
     * Id of the synthetic root node; refreshView treats this id, like a blank id, as "no cloud
     * filter".
     */
    protected static final String Key_root_Id = "0";

    /**
     * Form ids of the app, shortcut and business cloud entities queried below, followed by the
     * field names used on them and on the entry rows.
     */
    protected static final String ENTITYID_APP = "bos_devportal_bizapp";

    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";

    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    private static final String BIZAPP = "bizapp";

    private static final String BIZPAGE = "bizpage";

    private static final String BIZAPPID = "bizappid";

    protected static final String Key_ID = "id";

    protected static final String Key_APPID = "appid";

    private static final String Key_Number = "number";

    private static final String Key_Name = "name";

    private static final String Key_BizCloud = "bizCloud";

    protected static final String Key_BizCloudId = "bizcloudid";

    private static final String Key_Modifier = "modifier";

    private static final String Key_ModifyDate = "modifydate";

    private static final String Key_Isv = "isv";

    private static final String Key_Description = "description";

    private static final String Key_Version = "version";

    private static final String Key_MasterId = "masterid";

    protected static final String Key_Status = "status";

    /**
     * Field keys on the list-view rows; the collected and extended flags drive which operation
     * items the package data listener hides.
     */
    protected static final String Key_IsCollected = "iscollected";
    
    protected static final String Key_IsExtended = "isextended";

    /**
     * Field and child control keys on the card-view rows; the tag and flex keys are toggled per
     * row with setChildVisible.
     */
    protected static final String Key_CardId = "cardid";

    protected static final String Key_CardCloudId = "cardcloudid";

    private static final String Key_CardImage = "cardimage";

    private static final String Key_CardName = "cardname";

    private static final String Key_CardNumber = "cardnumber";

    private static final String Key_CardIsv = "cardisv";

    private static final String Key_CardCloud = "cardcloud";

    private static final String Key_CardDescription = "carddescription";

    protected static final String Key_CardIsCollected = "cardiscollected";

    protected static final String Key_CardStatus = "cardstatus";
    
    protected static final String Key_CardIsExtended = "cardisextended";

    private static final String Key_CardDisabledTag = "disabledtag";
    
    private static final String Key_CardExtendTag = "extendmark";
    
    private static final String Key_CardOriginalTag = "originalmark";
    
    protected static final String Key_CardExtendedLabel = "extendedlabel";
    
    protected static final String Key_CardExtendIcon = "extendicon";
    
    protected static final String Key_CardExtendedFlex = "extendedflex";
    
    protected static final String Key_CardToExtendFlex = "toextendflex";
    
    protected static final String Key_CardToExtendIcon = "toextendicon";
    
    protected static final String Key_CardToExtendLabel = "toextendedlabel";

    /**
     * Foreground colour of the status cell in list view; the disabled colour is used when the
     * deploy status is 1, the enabled one for any other status.
     */
    private static final String Key_List_Color_Enable = "#1BA854";

    private static final String Key_List_Color_DisEnable = "#999999";

    /**
     * Background and font colours read by genCardEnaleProps.
     */
    private static final String Key_Card_Color_Enable = " #ffffff";

    private static final String Key_Card_Color_DisEnable = "#f5f5f5";

    private static final String Key_Card_FC_Enable = " #666666";

    private static final String Key_Card_FC_DisEnable = "#b2b2b2";

    /**
     * Colour and font class pairs for the collect icon, chosen in genCollectProps.
     */
    private static final String Key_List_Color_Collected = "#FF991C";

    private static final String Key_List_Color_UnCollected = "#666";

    private static final String Key_FontClass_Collected = "kdfont kdfont-shoucang";

    private static final String Key_FontClass_UnCollected = "kdfont kdfont-shoucangxuanzhong";

    /**
     * View mode values stored under CacheId_CurrView; any cached value other than "0" is treated
     * as card view, and a missing value as list view.
     */
    protected static final String Key_View_List = "0";

    protected static final String Key_View_Card = "1";

    protected static final String Key_KINGDEE = "kingdee";
    
    private static final String SEQUENCE_ASC = "sequence asc";

    /**
     * Root of the most recently built cloud tree, set by buildTreeNodes and read lazily through
     * getRootNode.
     */
    private TreeNode rootNode;

    /**
     * Wires every control event this plugin handles; the listeners must be in place before the
     * form raises any click, search or grid event.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Both view toggle buttons are handled in click, which switches between list and card
        // view.
        addClickListeners(new String[] { Key_ListView, Key_CardView });
        addItemClickListeners(new String[] { "tbar_main" });

        // Cloud node clicks reach treeNodeClick, which reloads the apps of the clicked cloud.
        TreeView tView = (TreeView) this.getControl(Key_TreeView);
        tView.addTreeNodeClickListener(this);

        // Both search boxes share one listener; search tells them apart by the control key.
        Search search = (Search) getControl(Key_Search);
        search.addEnterListener(this);

        Search searchCloud = (Search) getControl(Key_SearchCloud);
        searchCloud.addEnterListener(this);

        // The list-view grid needs the data-bind listener as well as item clicks; the card entry
        // only registers item clicks.
        TreeEntryGrid treeEntryGrid = ((TreeEntryGrid) getControl(Key_TreeEntryEntity));
        treeEntryGrid.addItemClickListener(this);
        treeEntryGrid.addDataBindListener(this);

        EntryGrid entryGrid = ((EntryGrid) getControl(Key_EntryEntity));
        entryGrid.addItemClickListener(this);
        
        // Runs while each list-view row is packaged for the client and hides one item of each
        // paired operation per row, so a row shows only the action that fits its current flag.
        treeEntryGrid.addPackageDataListener(pkEvent -> {
        	if((pkEvent.getSource() instanceof OperationColumn)) {
	        	if("operationcolumnap1".equals(((OperationColumn) pkEvent.getSource()).getKey())) {
	        		// 对我的收藏的操作列进行处理
	        		List<OperationColItem> opItems = (List<OperationColItem>) pkEvent.getFormatValue();
	        		// Example: a row with iscollected true keeps only "cancel_collect" visible,
	        		// and a row with false keeps only "collect".
	        		boolean iscollected = pkEvent.getRowData().getBoolean(Key_IsCollected);
	        		for(OperationColItem item : opItems) {
	        			if(iscollected && "collect".equals(item.getOperationKey())) {
	        				item.setVisible(false);
	        			}
	        			if(!iscollected && "cancel_collect".equals(item.getOperationKey())) {
	        				item.setVisible(false);
	        			}
	        		}
	        	}else if("operationcolumnap".equals(((OperationColumn) pkEvent.getSource()).getKey())){
	        		// 对扩展的操作列进行处理
	        		List<OperationColItem> opItems = (List<OperationColItem>) pkEvent.getFormatValue();
	        		// Same pairing for extension: an extended row hides "extend" and keeps
	        		// "extended", a row not yet extended does the reverse.
	        		boolean isExtended = pkEvent.getRowData().getBoolean(Key_IsExtended);
	        		for(OperationColItem item : opItems) {
	        			if(isExtended && "extend".equals(item.getOperationKey())) {
	        				item.setVisible(false);
	        			}
	        			if(!isExtended && "extended".equals(item.getOperationKey())) {
	        				item.setVisible(false);
	        			}
	        		}
	        	}
        	}
        });
    }

    /**
     * Cancels opening the form with a message when the user lacks view permission on business
     * apps; the permission check takes a null first argument and a fixed id string.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        boolean isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(null, "47150e89000000ac");
        if (!isHasPermisson) {
            e.setCancelMessage(ResManager.loadKDString("请添加业务应用的查询权限。", "MyAppList_0", "bos-devportal-new-plugin"));
            e.setCancel(true);
        }
    }

    /**
     * Hands the framework a clone of the original entity type as the form's entity type; when
     * cloning throws CloneNotSupportedException nothing is set.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType old = e.getOriginalEntityType();
        MainEntityType newType;
        try {
            newType = (MainEntityType) old.clone();
            e.setNewEntityType(newType);
        } catch (CloneNotSupportedException e1) {
           
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Building the tree also stores rootNode and writes the cloud nodes into the page cache.
        TreeNode rootNode = buildTreeNodes(null);

        TreeView tView = (TreeView) this.getControl(Key_TreeView);
        tView.addNode(rootNode);
        tView.focusNode(rootNode);

        // Optional custom parameters from the caller naming a cloud and an app to focus; either
        // may be null.
        String bizCloudId = (String) this.getView().getFormShowParameter().getCustomParam("bizcloudId");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        // The form opens in card view; a null or blank cloud id adds no cloud filter, so all of
        // the ISV's apps are loaded.
        refreshView(bizCloudId, "", Key_View_Card);
        // The view mode is cached after the refresh because this call passes the mode explicitly;
        // later refreshes read it back from the cache.
        getPageCache().put(CacheId_CurrView, Key_View_Card);
        activeListButon(Key_CardView);
        getView().setVisible(false, new String[] { Key_TreeEntryEntity });
        getView().setVisible(true, new String[] { Key_EntryEntity });
        // The target app is selected only after the card rows exist, since markTargetPage searches
        // the filled entry for it.
        if (StringUtils.isNotBlank(bizAppId)) {
            markTargetPage(bizCloudId, bizAppId);
        }
    }

    /**
     * Shows the commit and push buttons that match the code management type: git shows gitcommit
     * and gitpush, otherwise only svncommit is shown.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean flag = DevportalUtil.isGitManageType();
        String codeManageType = "svn";
        if (flag) {
            codeManageType = "git";
        }

        if ("code".equals(codeManageType) || "none".equals(codeManageType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "svncommit" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "gitcommit" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "gitpush" });
        } else if ("svn".equals(codeManageType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "svncommit" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "gitcommit" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "gitpush" });
        } else if ("git".equals(codeManageType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "svncommit" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "gitcommit" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "gitpush" });
        }
        String bizCloudId = (String) this.getView().getFormShowParameter().getCustomParam("bizcloudId");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        // Marks the target cloud and app again after data binding; with blank ids markTargetPage
        // does nothing.
        markTargetPage(bizCloudId, bizAppId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        TreeView tv = (TreeView) this.getControl(Key_TreeView);
        // The focused node comes from the tree state so the new view keeps showing the same cloud;
        // the root node id loads every cloud.
        String currNodeId = tv.getTreeState().getFocusNodeId();
        switch (key) {
            // Each branch shows its own entry, hides the other, caches the mode, highlights the
            // button and reloads the data, so the cached mode and the visible entry stay in step.
            case Key_ListView:
                getView().setVisible(true, new String[] { Key_TreeEntryEntity });
                getView().setVisible(false, new String[] { Key_EntryEntity });
                getPageCache().put(CacheId_CurrView, Key_View_List);
                activeListButon(Key_ListView);
                refreshView(currNodeId, "", Key_View_List);
                break;
            case Key_CardView:
                getView().setVisible(false, new String[] { Key_TreeEntryEntity });
                getView().setVisible(true, new String[] { Key_EntryEntity });
                getPageCache().put(CacheId_CurrView, Key_View_Card);
                activeListButon(Key_CardView);
                refreshView(currNodeId, "", Key_View_Card);
                break;
            default:
                break;
        }
    }

    /**
     * Colours the active toggle button "#3987ed" and the other "#999999"; only the card view key
     * activates the card button, and any other value, including blank, activates the list button.
     */
    private void activeListButon(String type) {
        String active = Key_ListView;
        String other = Key_CardView;
        if (StringUtils.isNotBlank(type) && Key_CardView.equals(type)) {
            active = Key_CardView;
            other = Key_ListView;
        }
        Map<String, Object> activeMap = new HashMap<>();
        activeMap.put("fc", "#3987ed");
        Map<String, Object> map = new HashMap<>();
        map.put("fc", "#999999");
        this.getView().updateControlMetadata(active, activeMap);
        this.getView().updateControlMetadata(other, map);
    }

    /**
     * Reloads only when a different node is clicked; on the first click the cache holds nothing,
     * so the comparison fails and the apps are loaded.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String newNodeId = (String) e.getNodeId();
        String currNodeId = getPageCache().get(CacheId_CurrNode);
        if (newNodeId.equals(currNodeId)) {
            return;
        }
        // Uses the cached view mode, so the reload fills whichever entry is currently shown.
        refreshView(newNodeId, "");
        getPageCache().put(CacheId_CurrNode, newNodeId);
    }

    /**
     * The form id picks the template library mode, which changes the root text, the ismodel filter
     * on clouds and the app loading passed to MyAppUtils.
     */
    protected boolean isModel() {
        return "bos_devpn_modelist".equals(this.getView().getFormShowParameter().getFormId());
    }

    /**
     * Builds the tree on first use; building queries the clouds again and overwrites the cached
     * node list.
     */
    protected TreeNode getRootNode() {
        if (rootNode == null) {
            buildTreeNodes(null);
        }
        return rootNode;
    }

    /**
     * With a null list the clouds are queried; a given list, such as a filtered one from search,
     * is used as it is.
     */
    protected TreeNode buildTreeNodes(List<TreeNode> clouds) {
        TreeNode root = new TreeNode();
        root.setId(Key_root_Id);
        String text = isModel() ? ResManager.loadKDString("模板库", "MyAppList_1", "bos-devportal-new-plugin") : ResManager.loadKDString("业务云", "MyAppList_4", "bos-devportal-new-plugin");
        root.setText(text);
        root.setParentid("");
        root.setIsOpened(true);
        if (clouds == null) {
            clouds = getCloudData();
        }
        root.setChildren(clouds);
        rootNode = root;

        // Only the cloud children are serialized into the cache, not the root node.
        String json = SerializationUtils.toJsonString(clouds);
        getPageCache().put(CacheId_TreeNodes, json);
        return root;
    }

    /**
     * The main search box searches apps across all clouds; the cloud search box only narrows the
     * tree.
     */
    @Override
    public void search(SearchEnterEvent e) {
        Search search = (Search) e.getSource();
        if (StringUtils.equals(Key_Search, search.getKey())) {
            String searchText = e.getText();
            // An empty node id drops the cloud filter, so matches come from every cloud the ISV
            // owns apps in.
            refreshView("", searchText);
            // Focus is set through a fresh node carrying the root id, moving the tree highlight
            // back to the root to match the unfiltered search.
            TreeNode root = new TreeNode();
            root.setId(Key_root_Id);
            TreeView tv = (TreeView) this.getControl(Key_TreeView);
            tv.focusNode(root);
        } else if (StringUtils.equals(Key_SearchCloud, search.getKey())) {
            String searchText = e.getText();
            // Clouds are queried again on every cloud search, so clearing the text brings back the
            // full list.
            List<TreeNode> clouds = getCloudData();
            List<TreeNode> newClouds = new ArrayList<>(10);
            if (StringUtils.isBlank(searchText)) {
                newClouds.addAll(clouds);
            } else if (clouds != null) {
                for (TreeNode node : clouds) {
                    String name = node.getText();
                    // Matching is a case-sensitive substring test on the node text; for example
                    // "Fin" matches "Finance Cloud" but "fin" does not.
                    if (StringUtils.isNotBlank(name) && name.contains(searchText)) {
                        newClouds.add(node);
                    }
                }
            }

            // The rebuilt root replaces the tree through updateNode and also refreshes rootNode
            // and the cached nodes.
            TreeNode rootNode = buildTreeNodes(newClouds);
            TreeView tView = (TreeView) this.getControl(Key_TreeView);
            tView.updateNode(rootNode);
        }
    }

    /**
     * 按树中当前聚焦的业务云节点刷新应用列表
     */
    protected void refreshView() {
        TreeView tv = (TreeView) this.getControl(Key_TreeView);
        String currNodeId = tv.getTreeState().getFocusNodeId();
        refreshView(currNodeId, "");
    }

    /**
     * Drops the cached target app id and refills whichever view is cached; with no cached mode the
     * list view is filled.
     */
    protected void refreshView(String nodeId, String searchText) {
        getPageCache().remove(BIZAPPID);
        String currView = getPageCache().get(CacheId_CurrView);
        refreshView(nodeId, searchText, currView);
    }

    private void refreshView(String nodeId, String searchText, String currView) {
        /// 1、获取未标记删除的、且isv等于当前用户的isv的应用
        List<QFilter> filters = new ArrayList<>(1);
        // Only apps of the current ISV are listed here, unlike getCloudData, which also shows
        // blank-ISV apps to the Key_KINGDEE ISV.
        String isv = ISVService.getISVInfo().getId();
        filters.add(new QFilter(Key_Isv, "=", isv));

        // 聚焦节点等于业务云节点，取该业务云下的未标记删除的应用
        if (StringUtils.isNotBlank(nodeId) && !Key_root_Id.equals(nodeId)) {
            // 模板库下的业务云ismodel字段都是true，因此只需筛选当前nodeId对应的业务云即可，搜索内容是业务应用名称或编号
            filters.add(new QFilter("bizcloud", "=", nodeId));
        }
        // The like pattern wraps the text in wildcards, for example "fin" becomes "%fin%", and is
        // applied to number or name only when the text is not blank.
        String searchContent = String.format("%s%s%s", "%", searchText, "%");
        if (StringUtils.isNotBlank(searchText)) {
            QFilter numberFilter = new QFilter(Key_Number, "like", searchContent);
            numberFilter.or(new QFilter(Key_Name, "like", searchContent));
            filters.add(numberFilter);
        }

        // The keys of the returned map are used as app ids below and are compared with the
        // masterid values of extension apps.
        Map<Object, DynamicObject> apps = MyAppUtils.loadAppList(filters, isModel());
        // Only the entry of the active view is cleared before it is refilled; when nothing is
        // found it stays empty.
        if (currView != null && !Key_View_List.equals(currView)) {
            // 当前视图是卡片视图
            this.getModel().deleteEntryData(Key_EntryEntity);
        } else {
            this.getModel().deleteEntryData(Key_TreeEntryEntity);
        }
        if (apps == null || apps.isEmpty()) {
            return;
        }

        // 仅展示原始应用
        Map<Object, DynamicObject> originApps = new LinkedHashMap<>(16);

        Map<Object, DynamicObject> extApps = new HashMap<>(16);

        // 拓展应用的masterid是当前应用id
        Set<Object> appIds = new HashSet<>(16);

        // 拓展应用的masterid，若为当前应用查询条件内的数据，只需归到该数据的子节点，原始表格行无需展示；若不属于当前应用数据，则在当前应用展示一行原始信息。
        Set<Object> masterIds = new HashSet<>(16);

        Set<String> extendInheritPath = MyAppUtils.getExtendInheritPath(isModel());  // 查询所有需要继承的

        // Type "0" marks an original app; every other type is treated as an extension whose master
        // is read from masterid.
        for (Map.Entry<Object, DynamicObject> entry : apps.entrySet()) {
            DynamicObject app = entry.getValue();
            String type = app.getString("type");
            if ("0".equals(type)) {
                // 原始应用。拓展应用的masterid是当前应用id。
                appIds.add(entry.getKey());
                originApps.put(entry.getKey(), entry.getValue());
                continue;
            }

            // 拓展应用,根据masterid查出原始应用
            extApps.put(entry.getKey(), entry.getValue());
            Object masterId = app.get(Key_MasterId);
            // A master that is already in the result needs no extra load; only masters outside the
            // current filter are collected for the third query.
            if (!apps.containsKey(masterId)) {
                masterIds.add(masterId);
            }
        }

        // The filters are cleared, so this query ignores ISV, cloud and search text and loads
        // every extension of the listed original apps under their parent.
        filters.clear();
        filters.add(new QFilter(Key_MasterId, "in", appIds));
        Map<Object, DynamicObject> exts = MyAppUtils.loadAppList(filters, isModel());
        if (exts != null) {
            extApps.putAll(exts);
        }

        // Loads the missing masters as original rows, so an extension matched on its own is shown
        // under its parent; for example, searching an extension's name also brings in its master.
        filters.clear();
        filters.add(new QFilter(Key_ID, "in", masterIds));
        Map<Object, DynamicObject> ext4Masters = MyAppUtils.loadAppList(filters, isModel());
        if (ext4Masters != null) {
            originApps.putAll(ext4Masters);
        }

        // 一个原始应用对应的多个拓展应用
        Map<Object, List<DynamicObject>> extGroup = new HashMap<>(10);
        if (extApps != null) {
            for (Map.Entry<Object, DynamicObject> entry : extApps.entrySet()) {
                DynamicObject app = entry.getValue();
                // 拓展应用的masterid，若为当前应用查询条件内的数据，只需归到该数据的子节点，原始表格行无需展示；若不属于当前应用数据，则在当前应用展示一行原始信息。
                String parentId = app.getString(Key_MasterId);
                // When the master could not be loaded, the extension itself is shown as a
                // top-level row under its own id.
                if(!originApps.containsKey(parentId)){
                    // 原始行不存在，则用当前应用替代
                    originApps.put(entry.getKey(), app);
                } 
                
                List<DynamicObject> list = extGroup.get(parentId);
                if (list == null) {
                    list = new ArrayList<>(1);
                }
                list.add(app);
                extGroup.put(parentId, list);
            }
        }

        if (apps.isEmpty()) {
            return;
        }

        // Ids of apps the user has collected, used to set the collected flag and icon on each row.
        List<String> collectApps = getCollectedApps();
        if (currView != null && !Key_View_List.equals(currView)) {
            renderCardEntry(originApps, extApps, extGroup, collectApps, extendInheritPath);
        } else {
            renderTreeEntryEntity(originApps, extApps, extGroup, collectApps, extendInheritPath);
        }
    }

    /**
     * Cloud tree children: clouds owned by the current ISV plus clouds that hold at least one of
     * the apps the ISV can see, in sequence order.
     */
    private List<TreeNode> getCloudData() {
        List<TreeNode> cloudNode = new ArrayList<>(10);
        Set<String> cloudIds = new HashSet<>(10);

        List<QFilter> filters = new ArrayList<>(10);
        String isv = ISVService.getISVInfo().getId();
        // 平台ISV还可以看到ISV为空的应用
        if (Key_KINGDEE.equals(isv)) {
        	// The blank ISV is matched as a single space, the same value used for blank fields in
        	// getCollectedApps.
        	filters.add(new QFilter(Key_Isv, "in", new String[]{"kingdee", " "}));
        } else {
            // 其他人员只能看到本ISV的应用
            filters.add(new QFilter(Key_Isv, "=", isv));
        }

        // 1、获取所有应用，提取所有业务云id
        DynamicObject[] appList = getAppList(filters);
        if (appList != null) {
            for (DynamicObject app : appList) {
                DynamicObject bizCloud = app.getDynamicObject("bizcloud");
                // Apps with no cloud add an empty id to the set.
                String cloudId = (bizCloud == null) ? "" : bizCloud.getString("id");
                cloudIds.add(cloudId);
            }
        }

        // 2、获取对应“业务云”信息
        String selectFields = "id,sequence,number,name,description,isv";
        // The ismodel filter keeps only clouds of the current mode, and the blacklist filters on
        // id are combined with it.
        QFilter[] cloudIdBlacklistFilters = RunModeServiceHelper.getCloudIdBlacklistFilters(new QFilter[] {new QFilter("ismodel", "=", isModel())}, "id");
        // Ordering by sequence ascending fixes the order of the tree nodes.
        Map<Object, DynamicObject> cloudObjects = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_BIZCLOUD, selectFields, cloudIdBlacklistFilters,SEQUENCE_ASC);
        if (cloudObjects != null) {
            for (Map.Entry<Object, DynamicObject> entry : cloudObjects.entrySet()) {
                DynamicObject cloud = entry.getValue();
                String id = cloud.getString("id");
                String cloudIsv = cloud.getString(Key_Isv);
                // 内置业务云屏蔽掉，内置业务云的id是常量2HGKCE94QELW
                if ("2HGKCE94QELW".equalsIgnoreCase(id)) {
                    continue;
                }
                // Example: a cloud owned by ISV "y" still appears for ISV "x" when it holds an app
                // visible to "x".
                if (isv.equals(cloudIsv) || cloudIds.contains(id)) {
                    TreeNode node = new TreeNode();
                    node.setId(id);
                    node.setParentid(Key_root_Id);
                    node.setText(cloud.getString(Key_Name));
                    cloudNode.add(node);
                }
            }
        }
        return cloudNode;
    }

    /**
     * Loads the apps for getCloudData; the given list is changed in place by the filters added
     * below.
     */
    private DynamicObject[] getAppList(List<QFilter> filters) {
        if (filters == null) {
            filters = new ArrayList<>(16);
        }

        // Restricts apps to clouds of the current mode, so template library apps and business apps
        // never mix.
        filters.add(new QFilter("bizcloud.ismodel", "=", isModel()));
        // 过滤部署站点
        QFilter[] RunMFilters = RunModeServiceHelper.getAppIdBlacklistFilters(null, Key_ID);
        if (RunMFilters != null) {
            filters.addAll(Arrays.asList(RunMFilters));
        }
        
        // The app entity is loaded with a fixed field list; fields not listed are not filled on
        // the returned objects.
        String selectFields = "id, number, name, masterid, isv, bizcloud, industry, version, image";
        DynamicObject[] bizApp = BusinessDataServiceHelper.load(ENTITYID_APP, selectFields,
                (QFilter[]) filters.toArray(new QFilter[filters.size()]));
        return bizApp;
    }

    /**
     * Fills the tree grid in order: each original row is directly followed by its extension rows,
     * which carry the parent row's id as pid so the grid nests them.
     */
    private void renderTreeEntryEntity(Map<Object, DynamicObject> originApps, Map<Object, DynamicObject> extApps, Map<Object, List<DynamicObject>> extGroup,
            List<String> collectApps, Set<String> extendInheritPath) {
        Set<Object> allKeys = new HashSet<>(16);
        allKeys.addAll(originApps.keySet());
        allKeys.addAll(extApps.keySet());
        // Rows are counted by distinct app id across both maps before they are created in one
        // batch.
        int rowCount = allKeys.size();
        allKeys.clear();

        this.getModel().batchCreateNewEntryRow(Key_TreeEntryEntity, rowCount);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(Key_TreeEntryEntity);
        int index = 0;
        // One style per rendered row, in row order, applied after the view update.
        List<CellStyle> cellStyles = new ArrayList<>(rowCount);
        for (Map.Entry<Object, DynamicObject> entry : originApps.entrySet()) {
            DynamicObject row = (DynamicObject) entryEntity.get(index);
            DynamicObject app = entry.getValue();
            renderRow(row, app, 0L, cellStyles, index, collectApps, extendInheritPath);
            index++;

            List<DynamicObject> extendAppList = extGroup.get(entry.getKey());
            if (extendAppList != null) {
                // The parent link is the entry row's own id, not the app id, because the tree grid
                // nests rows by row id.
                long pid = row.getLong(Key_ID);
                for (DynamicObject extApp : extendAppList) {
                    row = (DynamicObject) entryEntity.get(index);
                    renderRow(row, extApp, pid, cellStyles, index, collectApps, extendInheritPath);
                    index++;
                }
            }
        }
        this.getView().updateView(Key_TreeEntryEntity);
        EntryGrid entryGrid = ((EntryGrid) getControl(Key_TreeEntryEntity));
        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * A blank colour falls back to "#999999".
     */
    protected CellStyle genStyle(String key, int i, String foreColor) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(key);
        cellStyle.setRow(i);
        cellStyle.setForeColor(StringUtils.isBlank(foreColor) ? "#999999" : foreColor);
        return cellStyle;
    }

    /**
     * Applies a new deploy status to the current row's app and its direct extensions in the active
     * view; current is the new status value.
     */
    protected void renderEnableStyle(String currView, int current) {
        String entryKey = null;
        String id = null;
        if (currView != null && !Key_View_List.equals(currView)) {
            // 当前视图是卡片视图
            entryKey = Key_EntryEntity;
            id = Key_CardId;
        } else {
            entryKey = Key_TreeEntryEntity;
            id = Key_APPID;
        }
        // The target row is the entry's current row, so this must run while the row the status was
        // changed on is still current.
        int index = this.getModel().getEntryCurrentRowIndex(entryKey);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
        List<CellStyle> cellStyles = new ArrayList<>(1);

        DynamicObject currentRow = rows.get(index);
        String currentAppId = currentRow.getString(id);
        List<String> extendAppIds = getExtendAppIds(currentAppId);
        // getExtendAppIds returns a fresh list, so adding the current app's id here changes
        // nothing else.
        extendAppIds.add(currentAppId); // 把当前屏蔽的/启用的应用也加入进去
        if (currView != null && !Key_View_List.equals(currView)) {
            if (rows != null && !rows.isEmpty()) {
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = (DynamicObject) rows.get(i);
                    String appId = row.getString(id);
                    // 当前应用及其拓展应用的行同步更新状态
                    if (extendAppIds != null && extendAppIds.contains(appId)) {
                        // In card view the disabled tag is shown for any status other than 2.
                        this.getModel().setValue(Key_CardStatus, current, i);
                        ((CardEntry) getControl(Key_EntryEntity)).setChildVisible(current != 2, i, new String[] { Key_CardDisabledTag });
                    }
                }
            }
        } else {
            if (rows != null && !rows.isEmpty()) {
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = (DynamicObject) rows.get(i);
                    // In list view a style is rebuilt for every row because setCellStyle receives
                    // the full list; rows not affected keep the colour of their stored status.
                    int status = row.getInt(Key_Status);
                    String appId = row.getString(id);
                    // 当前应用及其拓展应用的行同步更新状态
                    if (extendAppIds != null && extendAppIds.contains(appId)) {
                        this.getModel().setValue(Key_Status, current, i);
                        this.getView().updateView(Key_TreeEntryEntity, i);
                        // Example: setting status 1 on app A with extension B turns both rows
                        // grey, while other rows with status 0 stay green.
                        status = current;
                    }
                    if (status == 1) {
                        cellStyles.add(genStyle(Key_Status, i, Key_List_Color_DisEnable));
                    } else {
                        cellStyles.add(genStyle(Key_Status, i, Key_List_Color_Enable));
                    }
                }
            }
            EntryGrid entryGrid = ((EntryGrid) getControl(Key_TreeEntryEntity));
            entryGrid.setCellStyle(cellStyles);
        }
    }

    /**
     * Only direct extensions are returned, those whose masterid equals the given id, not
     * extensions of extensions; blank ids are skipped and no match gives an empty list.
     */
    private List<String> getExtendAppIds(String bizAppId) {
        // 查询masterid等于当前应用的ID的应用
        String selectFields = "id";
        QFilter[] filters = { new QFilter("masterid", "=", bizAppId) };
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) QueryServiceHelper.query("bos_devportal_bizapp", selectFields, (QFilter[]) filters);
        List<String> extendAppIds = new ArrayList<>();
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String id = dynamicObject.getString("id");
                if (StringUtils.isNotBlank(id)) {
                    extendAppIds.add(id);
                }
            }
        }
        return extendAppIds;
    }

    /**
     * Copies one app into a list-view row and appends its status cell style, so styles and rows
     * must be rendered in the same order.
     */
    private void renderRow(DynamicObject row, DynamicObject app, long pid, List<CellStyle> cellStyles, int index,
                           List<String> collectApps, Set<String> extendInheritPath) {
        // pid为父行id，原始应用行为0
        row.set("pid", pid);
        // A deploy status of 1 gets the disabled colour; every other status gets the enabled
        // colour.
        int status = app.getInt("deploystatus");
        if (status == 1) {
            cellStyles.add(genStyle(Key_Status, index, Key_List_Color_DisEnable));
        } else {
            cellStyles.add(genStyle(Key_Status, index, Key_List_Color_Enable));
        }
        
        // 获得拓展按钮的状态
        int isExtended = extendInheritPath.contains(app.getString(Key_ID)) ? 1 : 0;
        row.set(Key_APPID, app.getString(Key_ID));
        row.set(Key_Number, app.getString(Key_Number));
        row.set(Key_Name, app.getString(Key_Name));
        row.set(Key_Isv, app.getString(Key_Isv));
        // Both the cloud field and the cloud id field receive the same cloud object.
        row.set(Key_BizCloud, app.getDynamicObject(Key_BizCloud));
        row.set(Key_BizCloudId, app.getDynamicObject(Key_BizCloud));
        row.set(Key_Modifier, app.getDynamicObject(Key_Modifier));
        row.set(Key_ModifyDate, app.getDate(Key_ModifyDate));
        row.set(Key_Version, app.getString(Key_Version));
        row.set(Key_Status, app.getInt("deploystatus"));
        // Stored as 1 or 0; the package data listener reads it back as a boolean to pick the
        // collect or cancel action.
        row.set(Key_IsCollected, collectApps.contains(app.getString(Key_ID)) ? 1 : 0);
        row.set(Key_IsExtended, isExtended);
        row.set(Key_MasterId, app.get(Key_MasterId));
    }

    /**
     * Fills the flat card entry in the same order as the tree grid: each original card followed by
     * its extension cards, but with no parent link.
     */
    private void renderCardEntry(Map<Object, DynamicObject> originApps, Map<Object, DynamicObject> extApps, Map<Object, List<DynamicObject>> extGroup,
                                 List<String> collectApps, Set<String> extendInheritPath) {
        Set<Object> allKeys = new HashSet<>(16);
        allKeys.addAll(originApps.keySet());
        allKeys.addAll(extApps.keySet());
        int rowCount = allKeys.size();
        allKeys.clear();

        this.getModel().batchCreateNewEntryRow(Key_EntryEntity, rowCount);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(Key_EntryEntity);
        int index = 0;
        // The domain context URL is fetched once and prefixed to every card image.
        String domainUrl = UrlService.getDomainContextUrl();
        EntryGrid entryGrid = ((EntryGrid) getControl(Key_EntryEntity));
        for (Map.Entry<Object, DynamicObject> entry : originApps.entrySet()) {
            DynamicObject app = entry.getValue();
            DynamicObject row = (DynamicObject) entryEntity.get(index);
            renderCardRow(row, app, entryGrid, index, collectApps, domainUrl, extendInheritPath);
            index++;

            List<DynamicObject> extendAppList = extGroup.get(entry.getKey());
            if (extendAppList != null) {
                for (DynamicObject extApp : extendAppList) {
                    row = (DynamicObject) entryEntity.get(index);
                    renderCardRow(row, extApp, entryGrid, index, collectApps, domainUrl, extendInheritPath);
                    index++;
                }
            }
        }
        this.getView().updateView(Key_EntryEntity);
    }

    /**
     * Copies one app into a card row and toggles the row's child controls through the card entry.
     */
    private void renderCardRow(DynamicObject row, DynamicObject app, EntryGrid entryGrid, int index, List<String> collectApps,
                               String domainUrl, Set<String> extendInheritPath) {
        String image = app.getString("image");
        // A relative image path gets a leading slash before the domain URL is prefixed, for
        // example "img/a.png" becomes "/img/a.png".
        if (StringUtils.isNotBlank(image) && !image.startsWith("/")) {
            image = '/' + image;
        }

        // The disabled tag is shown for any deploy status other than 2.
        int deployStatus = app.getInt("deploystatus");
        ((CardEntry) entryGrid).setChildVisible(deployStatus != 2, index, new String[] { Key_CardDisabledTag });
        // The collect icon colour and font class are set per row through custom properties.
        entryGrid.setCustomProperties(Key_EntryEntity, index, genCollectProps(collectApps.contains(app.getString(Key_ID))));
        // 更新拓展按钮
        int isExtended = extendInheritPath.contains(app.getString("id")) ? 1 : 0;
        ((CardEntry) entryGrid).setChildVisible(isExtended == 1 , index, new String[] { Key_CardExtendedFlex });
        ((CardEntry) entryGrid).setChildVisible(isExtended == 0 , index, new String[] { Key_CardToExtendFlex });
        
        // 根据是否有masterid判断是否是拓展应用
        String masterId = app.getString(Key_MasterId);
        // An app with a blank masterid is an original app; the extension tag and the original tag
        // are shown for exactly one of the two cases.
        boolean isOrigin = StringUtils.isBlank(masterId);
        ((CardEntry) entryGrid).setChildVisible(!isOrigin, index, new String[] { Key_CardExtendTag });
        ((CardEntry) entryGrid).setChildVisible(isOrigin, index, new String[] { Key_CardOriginalTag });
        
        DynamicObject cloud = app.getDynamicObject(Key_BizCloud);
        String cloudName = (cloud == null) ? null : cloud.getString("name");
        String name = app.getString(Key_Name);
        String description = app.getString(Key_Description);
        // The card description falls back to the app name when blank.
        description = (StringUtils.isBlank(description) ? name : description);

        row.set(Key_CardId, app.getString(Key_ID));
        // The card keeps the cloud's primary key, or null when the app has no cloud.
        row.set(Key_CardCloudId, (cloud == null) ? null : cloud.getPkValue());
        row.set(Key_CardImage, domainUrl + image);
        row.set(Key_CardName, name);
        row.set(Key_CardNumber, app.getString(Key_Number));
        row.set(Key_CardIsv, app.getString(Key_Isv));
        row.set(Key_CardCloud, cloudName);
        row.set(Key_CardIsCollected, collectApps.contains(app.getString(Key_ID)) ? 1 : 0);
        row.set(Key_CardStatus, deployStatus);
        row.set(Key_CardDescription, description);
        row.set(Key_CardIsExtended, isExtended);
    }

    /**
     * Builds custom properties for the "collecticon" child: a collected app gets
     * Key_List_Color_Collected with Key_FontClass_UnCollected, any other app gets
     * Key_List_Color_UnCollected with Key_FontClass_Collected.
     */
    protected Map<String, Object> genCollectProps(boolean isCollected) {
        String fontClass = Key_FontClass_Collected;
        String fc = Key_List_Color_UnCollected;
        if (isCollected) {
            fontClass = Key_FontClass_UnCollected;
            fc = Key_List_Color_Collected;
        }
        Map<String, Object> root = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("fc", fc);
        map.put("fontClass", fontClass);
        root.put("collecticon", map);
        return root;
    }

    @Deprecated // 已取消该方法，若后续需要继续使用，可根据具体项目调整
    private Map<String, Object> genCardEnaleProps(boolean enable) {
        String bc = Key_Card_Color_DisEnable;
        String fc = Key_Card_FC_DisEnable;
        if (enable) {
            bc = Key_Card_Color_Enable;
            fc = Key_Card_FC_Enable;
        }
        Map<String, Object> root = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("bc", bc);
        map.put("fc", fc);
        root.put("cardentryflexpanelap2", map);
        return root;
    }

    /**
     * Returns the bizapp id of each shortcut record that belongs to the current user and has a
     * bizpage of a single space.
     */
    private static List<String> getCollectedApps() {
        // 该query方法没有按权限过滤，当切换用户时不影响
    	// 获取当前登录用户收藏的应用
        QFilter q1 = new QFilter("user", "=", RequestContext.get().getCurrUserId());

        // 非快捷方式
        QFilter q3 = new QFilter(BIZPAGE, "=", " ");
        QFilter[] filters = new QFilter[] { q1, q3 };
        // QueryServiceHelper returns plain rows holding only the bizapp field, read as a string
        // below.
        DynamicObjectCollection querys = (DynamicObjectCollection) QueryServiceHelper.query(BOS_DEVPORTAL_SHORTCUT, BIZAPP, filters);
        List<String> collectedAppIds = new ArrayList<>(querys.size());
        for (int i = 0; i < querys.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) querys.get(i);
            String bizAppId = dynamicObject.getString(BIZAPP);
            collectedAppIds.add(bizAppId);
        }
        return collectedAppIds;
    }

    /**
     * Focuses the given cloud in the tree and selects the given app in the active entry; blank ids
     * are skipped, so calling it with no parameters is harmless.
     */
    protected void markTargetPage(String bizCloudId, String bizAppId) {
        if (StringUtils.isNotBlank(bizCloudId)) {
            TreeView tView = (TreeView) this.getControl(Key_TreeView);
            // The cloud node is searched up to depth 10 from the root, and the tree is built first
            // if rootNode is still null.
            TreeNode node = getRootNode().getTreeNode(bizCloudId, 10);
            tView.focusNode(node);
            // Caching the node id means a later click on the same cloud does not reload it.
            getPageCache().put(CacheId_CurrNode, bizCloudId);
        }

        if (StringUtils.isNotBlank(bizAppId)) {
            String currView = getPageCache().get(CacheId_CurrView);
            // Card view selects the card row; list view also expands the master row when the
            // selected row is an extension.
            if (currView != null && !Key_View_List.equals(currView)) {
                EntryGrid grid = (EntryGrid) getControl(Key_EntryEntity);
                int rowIndex = findRowById(Key_EntryEntity, bizAppId);
                grid.selectRows(rowIndex, true);
            } else {
                TreeEntryGrid grid = (TreeEntryGrid) getControl(Key_TreeEntryEntity);
                int rowIndex = findRowById(Key_TreeEntryEntity, bizAppId);
                grid.selectRows(rowIndex, true);
                // When the app is not found no master lookup is made.
                String masterId = rowIndex < 0 ? null : (String) this.getModel().getValue(Key_MasterId, rowIndex);
                if (StringUtils.isNotBlank(masterId)) {
                    int masterIndex = findRowById(Key_TreeEntryEntity, masterId);
                    grid.expand(masterIndex);
                }
            }
        }
    }

    /**
     * Returns the index of the first row whose app id matches, reading cardid in the card entry
     * and appid in the tree grid, or -1 when none matches.
     */
    private int findRowById(String entryEntityKey, String bizAppId) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryEntityKey);
        String idKey = Key_CardId;
        if (Key_TreeEntryEntity.equals(entryEntityKey)) {
            idKey = Key_APPID;
        }

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject info = (DynamicObject) entryEntity.get(i);
            if (bizAppId.equals(info.getString(idKey))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Updates the current row after an extend action in the active view, then marks the cloud and
     * app again; isExtended is 1 or 0.
     */
    protected void afterExtend(int isExtended,String cloudId, String bizAppId) {
        String entryEntityKey = Key_EntryEntity;
        String currView = getPageCache().get(CacheId_CurrView);
        if (currView == null || Key_View_List.equals(currView)) {
            entryEntityKey = Key_TreeEntryEntity;
        }
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryEntityKey);

        // In list view the extended flag is written, the matching operation item in
        // "operationcolumnap1" is hidden, and the row is redrawn; for example 1 hides "extend".
        if (Key_TreeEntryEntity.equals(entryEntityKey)) {
            EntryGrid treeEntryGrid = (EntryGrid) getControl(entryEntityKey);
            List<String> opeIds = new ArrayList<>();
            if(isExtended == 1) {
               opeIds.add("extend");
            }else{
            	opeIds.add("extended");
            }
            this.getModel().setValue(Key_IsExtended, isExtended, rowIndex);
            treeEntryGrid.hideOperateItems("operationcolumnap1", rowIndex, opeIds);
            this.getView().updateView(entryEntityKey, rowIndex);
        } else {
            // In card view the flag is written and exactly one of the extended and to-extend
            // panels is shown.
            this.getModel().setValue(Key_CardIsExtended, isExtended, rowIndex);
            EntryGrid entryGrid = (EntryGrid) getControl(entryEntityKey);
            ((CardEntry) entryGrid).setChildVisible(isExtended==1, rowIndex, new String[] { Key_CardExtendedFlex });
            ((CardEntry) entryGrid).setChildVisible(isExtended==0, rowIndex, new String[] { Key_CardToExtendFlex });
        }
        markTargetPage(cloudId, bizAppId);
    }
    
    /**
     * Builds the "extendlabel" text properties, using the extended wording when isExtended is true
     * and the plain extend wording otherwise.
     */
    protected Map<String, Object> genExtendProps(boolean isExtended) {
    	String text = ResManager.loadKDString("扩展", "MyAppList_2", "bos-devportal-new-plugin");
    	if(isExtended) {
            text = ResManager.loadKDString("已扩展", "MyAppList_3", "bos-devportal-new-plugin");
    	}
        Map<String, Object> root = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("text", text);
        root.put("extendlabel", map);
        return root;
    }
}
