/*
 * Drives an app detail page in the developer portal. On new data it loads the app record given by
 * the "pkId" show parameter and fills its header labels, its entity grid and its tab counts. It
 * then builds a tree of function groups (biz units) and a card list whose rows depend on which
 * nodes are open. It also embeds a page-list form for the selected unit. The tree, the open and
 * parent node ids, the selected rows and the embedded page id are kept as JSON in the page cache,
 * so later click, row-click and callback events can rebuild the view without querying again.
 */
package kd.bos.newdevportal.app;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.mvc.cache.PageCache;
import kd.bos.newdevportal.entity.EntityDetailPlugIn;
import kd.bos.newdevportal.util.QueryUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class AppDetailPlugin extends AbstractFormPlugin implements RowClickEventListener, SelectRowsEventListener {

    // 功能分组树
    private static final String BIZ_UNIT_TREE = "bizUnitTree";
    // 卡片容器
    private static final String BIZUNITCARDLIST = "bizunitcardlist";
    // 父节点集合
    private static final String PARENT_NODE = "parentNode";
    // 实体列表
    private static final String ENTITYMANAGERENTITY = "entitymanagerentity";
    // 单据布局列表
    private static final String LAYOUTMANAGERENTITY = "layoutmanagerentity";

    /**
     * Page cache key for the JSON list of unit ids whose children are shown in the card list; it
     * is changed only by the expand and collapse clicks and read by refreshBizUnitList.
     */
    private static final String  OPEN_NODE = "openNode";
    // 选中行
    private static final String BIZUNITCARDLIST_ROW = "bizunitcardlistrow";

    @Override
    public void afterCreateNewData(final EventObject e) {

        // 应用id
        final String id = (String) getView().getFormShowParameter().getCustomParam("pkId");
        // Without an app id the form is left with its default blank data and nothing is queried.
        if (id == null) {
            return;
        }
        DynamicObjectCollection formMetas = QueryUtils.getFormMetasByAppId(id);
        DynamicObjectCollection entityMetas = QueryUtils.getBaseOrBillEntityMetasByAppId(id);
        // Clears the grid before refilling it, so rows from earlier data cannot stay behind the
        // new entity list.
        getModel().deleteEntryData("entitymanagerentity");
        getModel().setValue("entitycntval", entityMetas.size());
        final DynamicObject appinfo = QueryUtils.getBizAppDetail(id);
        getModel().setValue("name", appinfo.get("name"));
        final Label deploystatus = (Label)this.getControl("deploystatus");
        deploystatus.setText(toDeployStatusName(appinfo.getString("deploystatus")));
        // Deploy status "1" also gets a grey font colour through a metadata update; other statuses
        // keep the label's default style.
        if ("1".equals(appinfo.getString("deploystatus"))) {
            final Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("fc", "#666666");
            this.getView().updateControlMetadata("deploystatus", paramMap);
        }
        final Label type = (Label)this.getControl("type");
        type.setText(toTypeName(appinfo.getString("type")));
        // A non-blank short number is shown in brackets, e.g. "ab" becomes "(ab)"; a blank one
        // hides the field.
        if (StringUtils.isNotBlank(appinfo.getString("simplenumber"))) {
            getModel().setValue("simplenumber", String.format("(%s)", appinfo.getString("simplenumber")));
        } else {
            this.getView().setVisible(false, new String[]{"simplenumber"});
        }
        getModel().setValue("bizcloud", QueryUtils.getBizCloudName(appinfo.getString("bizcloud")).get("name"));

        IImage image = (IImage) getControl("imageAp");
        image.setUrl(appinfo.getString("image"));

        final Tab tab = (Tab)this.getControl("tabap");
        // Assumes the first tab item is the entity page and the second the form page;
        // setTabPageCountInfo picks its title from each page's key, not from this position.
        final TabPage entityPage = (TabPage)tab.getItems().get(0);
        final TabPage formPage = (TabPage)tab.getItems().get(1);
        setTabPageCountInfo(entityPage, entityMetas.size());
        setTabPageCountInfo(formPage, formMetas.size());

        // Indexes the form metas by their basedatafield so each entity row can find its form; if
        // two metas share a key the merge function keeps the first one.
        Map<String, DynamicObject> formMetaMap = formMetas.stream().collect(Collectors.toMap(s -> {
            return s.get("basedatafield").toString();
        }, s -> {
            return s;
        }, (k1, k2) -> {
            return k1;
        }));

        if (!entityMetas.isEmpty()) {
            // Creates one grid row per entity meta up front, so grid index i and entityMetas index
            // i refer to the same entity in the loop below.
            getModel().batchCreateNewEntryRow("entitymanagerentity", entityMetas.size());
            final DynamicObjectCollection grid = (DynamicObjectCollection)this.getModel().getEntryEntity("entitymanagerentity");
            for (int i = 0; i < entityMetas.size(); ++i) {
                final DynamicObject entityMeta = (DynamicObject)entityMetas.get(i);
                final DynamicObject gridRow = (DynamicObject)grid.get(i);
                gridRow.set("entityname", entityMeta.get("name"));
                gridRow.set("modeltype", entityMeta.get("modeltype"));
                gridRow.set("entitynumber", entityMeta.get("number"));
                gridRow.set("entitycreatedate", entityMeta.get("createdate"));
                // When no form meta matches the entity id, or reading its modifier fails, the
                // exception is swallowed and that row's modifier cell stays empty while the loop
                // goes on.
                try {
                    DynamicObject formMeta = formMetaMap.get(entityMeta.get("id"));
                    getModel().setValue("entitymodifier", formMeta.get("modifierid"), i);
                } catch (Exception ex) {
                }

            }
        }
        showBizUnitList();
        showPageList();

    }

    private void refreshPageList() {
        // The unit id comes from the page cache, where entryRowClick writes it just before calling
        // here.
        final String bizAppId = (String) getView().getFormShowParameter().getCustomParam("pkId");
        final String thisUnit = getPageCache().get("bizunitid");
        // The three null arguments leave the page query without the extra filters that
        // getSelectedUnitPages accepts.
        final JSONArray pageItems = DevportalUtil.getSelectedUnitPages(bizAppId, thisUnit, null, null, null);

        ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("REFRESH_IMPORTPAGE_LIST", pageItems);
        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("RESET_RESOURCEFILTER", new JSONArray());
        // Uses the same defaults as deleteUnit, all devices, all form model types and sorting by
        // number, so both refresh paths give the embedded list the same settings.
        this.refreshListFormLayout(pageItems, thisUnit, bizAppId, "all", "AllFormModel", "number");

    }

    private void refreshListFormLayout(JSONArray pageArray, final String bizUnitId, final String bizAppId, final String deviceType, final String bizPageModelType, final String sortBizPageGroupType) {
        // Does nothing until showPageList has stored the embedded page id, or when that view can
        // no longer be found.
        if (getPageCache().get("pagelistpageid") != null) {
            String pageListPageId = getPageCache().get("pagelistpageid");
            IFormView view = getView().getView(pageListPageId);
            if (view != null) {
                // The new rows go in as the "tabledata" show parameter and the filter settings go
                // into the embedded view's own page cache; its data is then created again so it
                // reads both.
                view.getFormShowParameter().setCustomParam("tabledata", pageArray.toJSONString());
                IPageCache cache = view.getService(IPageCache.class);
                cache.put("bizunitid", bizUnitId);
                cache.put("bizappid", bizAppId);
                cache.put("bizcloudid", getPageCache().get("bizCloudId"));
                cache.put("devicetype", deviceType);
                cache.put("pagetype", bizPageModelType);
                cache.put("sortrule", sortBizPageGroupType);
                // Recreates the data between beginInit and endInit, then calls updateView and
                // sendFormAction so the rebuilt embedded view is sent to the client as part of
                // this request.
                view.getModel().beginInit();
                view.getModel().createNewData();
                view.getModel().endInit();
                view.updateView();
                getView().sendFormAction(view);
            }

        }
    }

    /**
     * 展示功能分组节点列表
     */
    private void showBizUnitList() {
        final JSONArray unitList = DevportalUtil.getUnitListData((String) this.getView().getFormShowParameter().getCustomParam("pkId"));
        // The raw unit list is cached as JSON because showPageList reads its first entry from
        // here.
        getPageCache().put("bizunitlist", unitList.toJSONString());
        TreeNode bizUnitTree = createBizUnitTree(unitList);
        // The built tree is serialized into the cache so click can expand, collapse or find
        // parents without querying the units again.
        this.getPageCache().put(BIZ_UNIT_TREE, SerializationUtils.toJsonString(bizUnitTree));
        refreshBizUnitList(bizUnitTree);
    }

    private void refreshBizUnitList(TreeNode bizUnitTree) {
        JSONArray actualUnitList = new JSONArray();
        List<String> openNodes = getPageCacheList(OPEN_NODE);
        // Walks the tree and keeps only visible nodes: the root (blank id) is skipped, top-level
        // nodes (blank parent id) are always listed, and any deeper node is listed when its direct
        // parent id is in the open list.
        bizUnitTree.iterate(10, t -> {
            boolean pass = false;
            if (StringUtils.isBlank(t.getId())) {
                pass = true;
            }
            String parentId = t.getParentid();
            if (!pass && StringUtils.isBlank(parentId)) {
                actualUnitList.add(new JSONObject((Map<String, Object>)t.getData()));
                pass = true;
            }
            if (!pass && openNodes.contains(t.getParentid())) {
                actualUnitList.add(new JSONObject((Map<String, Object>)t.getData()));
            }
        });
        this.getPageCache().put("actualUnitList", actualUnitList.toJSONString());
        // The card rows are rebuilt from scratch, so row index i always matches actualUnitList
        // entry i; click and entryRowClick depend on this when they read the "id" field by row.
        this.getModel().deleteEntryData(BIZUNITCARDLIST);
        this.getModel().batchCreateNewEntryRow(BIZUNITCARDLIST, actualUnitList.size());
        this.getModel().getEntryEntity(BIZUNITCARDLIST);
        List<String> parentNodeIds = getPageCacheList(PARENT_NODE);
        List<String> openNodeIds = getPageCacheList(OPEN_NODE);
        CardEntry cardEntry = (CardEntry) getControl(BIZUNITCARDLIST);
        for (int i = 0; i < actualUnitList.size(); i++) {
            this.getModel().setValue("bizunitname", actualUnitList.getJSONObject(i).getString("name"), i);
            this.getModel().setValue("id", actualUnitList.getJSONObject(i).getString("id"), i);
        }
        // Both toggle icons are hidden first; only units that have children then get one back:
        // "collapsed" when the unit is open, "expand" when it is closed. A leaf shows neither.
        for (int i = 0; i < actualUnitList.size(); i++) {
            cardEntry.setChildVisible(false, i, new String[]{"expand"});
            cardEntry.setChildVisible(false, i, new String[]{"collapsed"});
        }
        for (int i = 0; i < actualUnitList.size(); i++) {
            String id = actualUnitList.getJSONObject(i).getString("id");
            if (parentNodeIds.contains(id)) {
                if (openNodeIds.contains(id)) {
                    cardEntry.setChildVisible(true, i, new String[]{"collapsed"});
                } else {
                    cardEntry.setChildVisible(true, i, new String[]{"expand"});
                }
            }
        }
    }

    /**
     * Returns a fresh list deserialized from the cache, so changes reach the cache only when the
     * caller puts the list back. A missing key is seeded with "[]" and an empty list is returned.
     */
    List<String> getPageCacheList(String key) {
        String str = getPageCache().get(key);
        if (str == null) {
            getPageCache().put(key, "[]");
            return new ArrayList<>();
        }
        return SerializationUtils.fromJsonString(str, List.class);
    }

    /**
     * Builds the unit tree in passes. The units are sorted by "seq" and grouped by "parentid", and
     * the root has the empty id, so the group of top-level units can attach first. Each pass
     * attaches every group whose parent id is already in the tree and then removes that group.
     * Passes repeat until one attaches nothing, and groups whose parent never appears are dropped.
     * E.g. A (parent ""), B (parent A), C (parent B) takes at most three attaching passes and one
     * empty pass, whatever order the map is iterated in.
     */
    private TreeNode createBizUnitTree(JSONArray unitList) {
        TreeNode root = new TreeNode("", "", "root");
        Map<String, List<Object>> collect = unitList.stream().sorted(Comparator.comparing(s -> {
            return ((JSONObject) s).getInteger("seq");
        })).collect(Collectors.groupingBy(s -> {
            return ((JSONObject) s).getString("parentid");
        }));
        List<String> deleteList = new ArrayList<>(10);
        boolean matched;
        do {
            matched = false;
            for (Map.Entry<String, List<Object>> entry : collect.entrySet()) {
                TreeNode node = root.getTreeNode(entry.getKey(), 10);
                if (node == null) {
                    continue;
                }
                node.setLeaf(false);
                node.addChildren(entry.getValue().stream().map(s -> {
                    return toTreeNode(entry.getKey(), (JSONObject) s);
                }).collect(Collectors.toList()));
                deleteList.add(entry.getKey());
                matched = true;
            }
            // Every parent id attached in this pass is appended to the cached parent list, which
            // refreshBizUnitList and isParentUnit read. The list is appended to, not replaced, so
            // rebuilding the tree after a dialog closes adds to the ids already there.
            List<String> parentNodes = getPageCacheList(PARENT_NODE);
            parentNodes.addAll(deleteList);
            this.getPageCache().put(PARENT_NODE, SerializationUtils.toJsonString(parentNodes));
            // Removing the attached groups after the loop, not while iterating, avoids changing
            // the map during its own entry iteration and keeps a group from being attached twice.
            deleteList.forEach(s -> {
                List list = collect.remove(s);
            });
            deleteList.clear();

        } while (matched);
        return root;
    }

    /**
     * Every new node starts as a leaf; createBizUnitTree clears the flag when a group of children
     * is attached under it.
     */
    private TreeNode toTreeNode(final String parentId, final JSONObject s) {
        TreeNode node = new TreeNode(parentId, s.getString("id"), s.getString("name"), s);
        node.setLeaf(true);
        return node;
    }

    /**
     * 展示首个功能分组的页面列表
     */
    private void showPageList() {
        final FormShowParameter parameter = new FormShowParameter();
        // A random page id lets refreshListFormLayout find this embedded view again through the
        // cached "pagelistpageid".
        String pageListPageId = UUID.randomUUID().toString();
        parameter.setFormId("bos_devpn_pagelist");
        parameter.setPageId(pageListPageId);
        getPageCache().put("pagelistpageid", pageListPageId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pagelist");
        final String bizAppId = (String) getView().getFormShowParameter().getCustomParam("pkId");
        // Uses the unit list cached by showBizUnitList, so that method must run first. The first
        // unit's pages are shown, and with an empty unit list no page list is shown.
        final JSONArray unitList = JSONArray.parseArray(getPageCache().get("bizunitlist"));
        if (unitList == null || unitList.isEmpty()) {
            return;
        }
        final JSONArray pageItems = DevportalUtil.getSelectedUnitPages(bizAppId, unitList.getJSONObject(0).getString("id"), null, null, null);
        parameter.setCustomParam("tabledata", pageItems.toJSONString());
        // Writes straight into the cache of the page that has not been shown yet, so the embedded
        // form already sees the app id and first unit id when it opens.
        IPageCache iPageCache = new PageCache(pageListPageId);
        iPageCache.put("bizappid", (String) getView().getFormShowParameter().getCustomParam("pkId"));
        iPageCache.put("bizunitid", unitList.getJSONObject(0).getString("id"));
        getView().showForm(parameter);
    }

    /**
     * Builds the tab title from the page key and the count, e.g. key "entitymanager" with 5 gives
     * the localized entity-management title followed by " (5)"; any other key gets only " (5)".
     */
    private void setTabPageCountInfo(final TabPage page, final int size) {
        final StringBuilder stringBuilder = new StringBuilder();
        if ("entitymanager".equals(page.getKey())) {
            stringBuilder.append(ResManager.loadKDString("实体管理", "AppDetailPlugin_0", "bos-devportal-new-plugin"));
        } else if ("formmanager".equals(page.getKey())) {
            stringBuilder.append(ResManager.loadKDString("页面管理", "AppDetailPlugin_1", "bos-devportal-new-plugin"));
        }
        stringBuilder.append(String.format(" (%d)", size));
        page.setText(new LocaleString(stringBuilder.toString()));
    }

    /**
     * Blank input is returned unchanged and text that is not a number throws
     * NumberFormatException. Status 1 maps to the not-enabled label and 2 to the enabled label;
     * any other number is returned as the raw string.
     */
    private String toDeployStatusName(final String deployStatus) {
        if (StringUtils.isBlank(deployStatus)) {
            return deployStatus;
        }
        final Integer integer = Integer.parseInt(deployStatus);
        if (integer.equals(1)) {
            return ResManager.loadKDString("● 未启用", "AppDetailPlugin_2", "bos-devportal-new-plugin");
        }
        if (integer.equals(2)) {
            return ResManager.loadKDString("● 已启用", "AppDetailPlugin_3", "bos-devportal-new-plugin");
        }
        return deployStatus;
    }

    /**
     * Type 0 maps to the original-vendor label and 2 to the extension label; blank and other
     * numbers are returned as given, and text that is not a number throws NumberFormatException.
     */
    private String toTypeName(final String type) {
        if (StringUtils.isBlank(type)) {
            return type;
        }
        final Integer integer = Integer.parseInt(type);
        if (integer.equals(0)) {
            return ResManager.loadKDString("原厂", "AppDetailPlugin_4", "bos-devportal-new-plugin");
        }
        if (integer.equals(2)) {
            return ResManager.loadKDString("扩展", "AppDetailPlugin_5", "bos-devportal-new-plugin");
        }
        return type;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the entity grid and the unit card list report row clicks to entryRowClick; the four
        // card buttons report to click.
        final EntryGrid entryGrid = (EntryGrid) getControl("entitymanagerentity");
        entryGrid.addRowClickListener(this);
        CardEntry cardEntry = (CardEntry) getControl(BIZUNITCARDLIST);
        cardEntry.addRowClickListener(this);
        addClickListeners("expand","collapsed", "modifybizunit", "addbizunit");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        String r = getPageCache().get(BIZUNITCARDLIST_ROW);
        // The acting row is the last card row clicked, or row 0 when no row has been clicked yet.
        Integer row = r == null ? 0 : Integer.parseInt(r);
        // The tree comes from the JSON cached by showBizUnitList, so that method must have run
        // before any of these buttons is handled.
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(BIZ_UNIT_TREE), TreeNode.class);
        List<String> openNodeIds = getPageCacheList(OPEN_NODE);
        if ("expand".equals(key)) {
            //打开
            openNodeIds.add(this.getModel().getValue("id", row).toString());
            this.getPageCache().put(OPEN_NODE, SerializationUtils.toJsonString(openNodeIds));
            refreshBizUnitList(root);
        } else if ("collapsed".equals(key)) {
            //关闭
            openNodeIds.removeIf(s -> {
                return this.getModel().getValue("id", row).toString().equals(s);
            });
            this.getPageCache().put(OPEN_NODE, SerializationUtils.toJsonString(openNodeIds));
            refreshBizUnitList(root);
        } else if ("modifybizunit".equals(key)) {
            String bizAppId = (String) getView().getFormShowParameter().getCustomParam("pkId");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_metadataunit");
            parameter.setCustomParam("bizappid", bizAppId);
            getPageCache().put("bizappid", bizAppId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // Both the modify and add dialogs close with "unitWindowClose", which makes
            // closedCallBack rebuild the unit tree and card list.
            CloseCallBack callBack = new CloseCallBack(this, "unitWindowClose");
            parameter.setCloseCallBack(callBack);
            parameter.setCaption(ResManager.loadKDString("修改功能分组", "AppDetailPlugin_6", "bos-devportal-new-plugin"));
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCustomParam("thisunitid", this.getModel().getValue("id", row).toString());
            getView().showForm(parameter);

        } else if ("addbizunit".equals(key)) {
            String bizAppId = (String) getView().getFormShowParameter().getCustomParam("pkId");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_metadataunit");
            parameter.setCustomParam("bizappid", bizAppId);
            getPageCache().put("bizappid", bizAppId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, "unitWindowClose");
            parameter.setCloseCallBack(callBack);
            parameter.setCaption(ResManager.loadKDString("新增功能分组", "AppDetailPlugin_7", "bos-devportal-new-plugin"));
            parameter.setStatus(OperationStatus.ADDNEW);
            // The new unit is offered under the selected unit's parent. A top-level unit has the
            // empty parent id, so for it no parent name or id is passed.
            String selectedUnitId = this.getModel().getValue("id", row).toString();
            TreeNode node = root.getTreeNode(selectedUnitId, 10);
            if (StringUtils.isNotBlank(node.getParentid())) {
                String parentName = root.getTreeNode(node.getParentid(), 10).getText();
                parameter.setCustomParam("parentunitname", parentName);
                parameter.setCustomParam("parentunitid", node.getParentid());
            }
            getView().showForm(parameter);
        }
    }

    /**
     * Runs its checks in order and stops at the first that fails: the current developer must own
     * the app, the unit must have no child units, no pages and no scripts. Only then are the unit
     * and app ids cached and a Yes/No confirm shown with the "unitDeleteCallBack" callback.
     */
    private void deleteUnitConfirm(JSONObject arg) {
        String bizUnitId = arg.getString("bizunitid");
        String bizAppId = arg.getString("bizappid");
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前开发商没有该资源权限。", "AppDetailPlugin_8", "bos-devportal-new-plugin"));
            return;
        }
        final Boolean isParentUnit = this.isParentUnit(bizUnitId, bizAppId);
        if (isParentUnit) {
            this.getView().showTipNotification(ResManager.loadKDString("当前功能分组包含子节点，无法删除。", "AppDetailPlugin_9", "bos-devportal-new-plugin"));
            return;
        }
        final Boolean hasPageList = this.hasPageList(bizUnitId);
        if (hasPageList) {
            this.getView().showTipNotification(ResManager.loadKDString("当前功能分组包含页面，无法删除。", "AppDetailPlugin_10", "bos-devportal-new-plugin"));
            return;
        }
        final Boolean hasScriptList = this.hasScriptList(bizUnitId);
        if (hasScriptList) {
            this.getView().showTipNotification(ResManager.loadKDString("当前功能分组包含脚本，无法删除。", "AppDetailPlugin_11", "bos-devportal-new-plugin"));
            return;
        }
        String bizUnitName = arg.getString("bizunitname");
        // The ids are cached because deleteUnit later reads the app id from the page cache, not
        // from its arguments.
        getPageCache().put("bizunitid", bizUnitId);
        getPageCache().put("bizappid", bizAppId);
        this.getView().showConfirm(MessageFormat.format(ResManager.loadKDString("确定删除{0}?", "AppDetailPlugin_12", "bos-devportal-new-plugin"), bizUnitName), MessageBoxOptions.YesNo, new ConfirmCallBackListener("unitDeleteCallBack"));
    }

    private Boolean hasScriptList(final String bizUnitId) {
        final QFilter q = new QFilter("bizunitid", "=", bizUnitId);
        final QFilter[] filters = { q };
        return QueryServiceHelper.exists("ide_pluginscript", filters);
    }

    private Boolean hasPageList(final String bizUnitId) {
        final ORM orm = ORM.create();
        final QFilter f1 = new QFilter("bizunit", "=", bizUnitId);
        final QFilter[] filter = { f1 };
        return orm.exists("bos_devportal_unitrelform", filter);
    }

    /**
     * After the delete, a log entry and a success tip are written. For an app of dev type "2" the
     * rest of the work uses its parent app id. The first unit of that app is then selected on the
     * client and its pages are loaded into the embedded list; when the app has no units nothing
     * more happens.
     */
    private void deleteUnit(final String bizUnitId) {
        String bizAppId = this.getPageCache().get("bizappid");
        AppMetaServiceHelper.deleteFunctionPacketById(bizUnitId, bizAppId);
        AppUtils.addLog("bos_devportal_bizunit", ResManager.loadKDString("删除", "AppDetailPlugin_13", "bos-devportal-new-plugin"), ResManager.loadKDString("删除功能分组", "AppDetailPlugin_14", "bos-devportal-new-plugin"));
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功!", "AppDetailPlugin_15", "bos-devportal-new-plugin"));
        final AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);

        final String type = appMetadata.getDevType();
        if ("2".equals(type)) {
            bizAppId = appMetadata.getParentId();
        }

        final String firstUnitId = this.getFirstUnitId(bizAppId);
        if (firstUnitId.trim().length() == 0) {
            return;
        }
        final JSONObject selectedUnit = new JSONObject();
        final JSONObject selectedUnitName = new JSONObject();
        selectedUnit.put("selectedUnit", firstUnitId);
        final AppFunctionPacketElement func = (AppFunctionPacketElement) AppMetaServiceHelper.getFunctionPacketById(firstUnitId, bizAppId, false);
        final String firstUnitName = func.getName().getLocaleValue();
        selectedUnitName.put("selectedUnitName", firstUnitName);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("INIT_SELECTEDUNITID", selectedUnit);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("INIT_SELECTEDUNITNAME", selectedUnitName);
        final JSONArray pageItems = getPageList(bizAppId, firstUnitId);
        JSONObject arg = new JSONObject();
        arg.put("bizunitid", firstUnitId);
        arg.put("bizappid", bizAppId);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("REFRESH_IMPORTPAGE_LIST", pageItems);
        refreshListFormLayout(pageItems, firstUnitId, bizAppId, "all", "AllFormModel", "number");
    }

    /**
     * Returns the empty string when the app metadata has no function packets, which deleteUnit
     * treats as "stop".
     */
    private String getFirstUnitId(final String bizAppId) {
        String firstUnitId = "";
        final AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        if (metadata.getAppFunctionPackets().size() > 0) {
            firstUnitId = metadata.getAppFunctionPackets().get(0).getId();
        }
        return firstUnitId;
    }

    /**
     * Returns null when the unit is not found. A unit type of a single space is treated as "1".
     * Relations for the unit and app sorted by form, form metas of the app sorted by number, and
     * the current user's shortcuts sorted by page are passed to getPageListSQL, which orders the
     * result by "number asc".
     */
    public JSONArray getPageList(final String bizAppId, final String bizUnitId) {
        final AppFunctionPacketElement unitObject = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        if (unitObject == null) {
            return null;
        }

        String unitType = null;
        if (unitObject != null) {
            unitType = unitObject.getType();
            if (" ".equals(unitType)) {
                unitType = "1";
            }
        }
        final QFilter unitRelFormFilter = new QFilter("bizunit", "=", bizUnitId);
        final QFilter unitRelFormFilter_1 = new QFilter("bizapp", "=", bizAppId);
        final QFilter[] unitRelFormFilters = { unitRelFormFilter, unitRelFormFilter_1 };
        final String unitrelformFields = "bizapp,bizunit,form";
        final String formMetaFields = "id,number,name,modeltype,version,basedatafield,type,parentid,createdate,modifydate,modifierid,masterid,isextended,enabled";
        final QFilter[] formMetaFilters = { new QFilter("bizappid", "=", bizAppId) };
        // The request's user id must be numeric, or Long.parseLong throws before any query runs.
        final long userId = Long.parseLong(RequestContext.get().getUserId());
        final QFilter shortcutFilter = new QFilter("user", "=", userId);
        final QFilter[] shortcutFilters = { shortcutFilter };
        final String shortcutFields = "bizapp,bizpage";
        final String orderby = "number asc";
        JSONArray pageArray = null;
        final DataSet unitRelFormDataSet = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform", "bos_devportal_unitrelform", unitrelformFields, unitRelFormFilters, "form asc");
        // The nested try and finally blocks close the three data sets in reverse order of opening.
        // When the body has failed, a close error is added to that failure as a suppressed
        // exception and the failure is rethrown.
        Throwable unitRelPrimary = null;
        try {
            final DataSet formMetaDataSet = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", formMetaFields, formMetaFilters, "number asc");
            Throwable formMetaPrimary = null;
            try {
                final DataSet shortcutDataSet = QueryServiceHelper.queryDataSet("bos_devportal_shortcut", "bos_devportal_shortcut", shortcutFields, shortcutFilters, "bizpage asc");
                Throwable shortcutPrimary = null;
                try {
                    pageArray = DevportalUtil.getPageListSQL(bizAppId, unitType, unitRelFormDataSet, formMetaDataSet, shortcutDataSet, orderby, false);
                }
                catch (Throwable shortcutFailure) {
                    shortcutPrimary = shortcutFailure;
                    throw shortcutFailure;
                }
                finally {
                    if (shortcutDataSet != null) {
                        if (shortcutPrimary != null) {
                            try {
                                shortcutDataSet.close();
                            }
                            catch (Throwable shortcutCloseError) {
                                shortcutPrimary.addSuppressed(shortcutCloseError);
                            }
                        }
                        else {
                            shortcutDataSet.close();
                        }
                    }
                }
            }
            catch (Throwable formMetaFailure) {
                formMetaPrimary = formMetaFailure;
                throw formMetaFailure;
            }
            finally {
                if (formMetaDataSet != null) {
                    if (formMetaPrimary != null) {
                        try {
                            formMetaDataSet.close();
                        }
                        catch (Throwable formMetaCloseError) {
                            formMetaPrimary.addSuppressed(formMetaCloseError);
                        }
                    }
                    else {
                        formMetaDataSet.close();
                    }
                }
            }
        }
        catch (Throwable unitRelFailure) {
            unitRelPrimary = unitRelFailure;
            throw unitRelFailure;
        }
        finally {
            if (unitRelFormDataSet != null) {
                if (unitRelPrimary != null) {
                    try {
                        unitRelFormDataSet.close();
                    }
                    catch (Throwable unitRelCloseError) {
                        unitRelPrimary.addSuppressed(unitRelCloseError);
                    }
                }
                else {
                    unitRelFormDataSet.close();
                }
            }
        }
        return pageArray;
    }

    /**
     * Answers only from the parent ids that createBizUnitTree cached; bizAppId is not consulted.
     */
    private Boolean isParentUnit(final String bizUnitId, final String bizAppId) {
        return getPageCacheList(PARENT_NODE).contains(bizUnitId);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        if (ENTITYMANAGERENTITY.equals(control.getKey())) {
            // Only remembers the entity row; afterDoOperation uses it when the "edit" operation
            // follows.
            getPageCache().put("entityoperationcol", String.valueOf(evt.getRow()));

        } else if (BIZUNITCARDLIST.equals(control.getKey())) {
            getPageCache().put(BIZUNITCARDLIST_ROW, String.valueOf(evt.getRow()));
            // The selected unit id is cached before refreshPageList runs, because that method
            // reads it from the cache.
            getPageCache().put("bizunitid", this.getModel().getValue("id", evt.getRow()).toString());
            refreshPageList();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Any close of the unit dialog, saved or not, rebuilds the whole unit tree and card list
        // from a fresh query.
        if ("unitWindowClose".equals(closedCallBackEvent.getActionId())) {
            showBizUnitList();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("edit".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Acts only when an entity row was clicked first. The key is removed so a later "edit"
            // without a new row click opens nothing.
            if (getPageCache().get("entityoperationcol") != null) {
                final Integer entityrow = Integer.parseInt(getPageCache().get("entityoperationcol"));
                getPageCache().remove("entityoperationcol");
                final String entityNumber = (String) getModel().getValue("entitynumber", entityrow);
                final String bizAppId = (String) getView().getFormShowParameter().getCustomParam("pkId");
                final FormShowParameter param = EntityDetailPlugIn.show(bizAppId, entityNumber);
                getView().showForm(param);
            }
        }
    }

}
