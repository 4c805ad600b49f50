/*
 * Backs a tree-and-list picker for query models. The left tree shows business clouds under a root
 * node "-1" and, beneath each cloud, the apps the user may see; the right list shows entity rows
 * whose model type matches the request. intiTree builds the tree and stores its JSON in the page
 * cache under "treenodecache", which getModelFilter later reads to map an app node to its master
 * app. buildTreeListFilter and setFilter narrow the list by model type and app. Buttons return the
 * selection to the parent, while new, delete and hyperlink actions open or delete query designs.
 */
package kd.bos.designer.query;

import com.alibaba.fastjson.JSONArray;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 快速查询方案控制类
 *
 */
public class QueryTreeListPlugin extends StandardTreeListPlugin implements RowClickEventListener, ClickListener {

    /**
     * Logs the disabled cloud and app sets and the admin-range size whenever the tree is built.
     */
    private static Log log = LogFactory.getLog(QueryTreeListPlugin.class);

    /**
     * Key of the bill list control. beforeClick reads its selected rows when no selectaction
     * parameter is given, and refreshBillList looks it up by the same literal.
     */
    protected static final String BILLISTAP = "billlistap";

    /**
     * Key of the OK button. registerListener binds it to this plugin so that beforeClick receives
     * its clicks.
     */
    protected static final String BTNOK = "btnok";


    /**
     * Keys of the tree toolbar buttons. initTreeToolbar hides all three, and setBarItemEnable
     * toggles their enable state.
     */
    private static final String BTN_NEW = "btnnew";

    private static final String BTN_EDIT = "btnedit";

    private static final String BTN_DEL = "btndel";

    private static final String NUMBER = "number";

    /**
     * Field that every list filter matches against the types from getModelFilterContent.
     */
    private static final String MODEL_TYPE = "modeltype";

    /**
     * Field on listed rows holding the owning app id. The node, admin-range and disabled-app
     * filters all test it.
     */
    private static final String APP_ID = "bizappid";

    /**
     * Resource project name passed to ResManager for each localized string here.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";


    @Override
    public void initialize() {
        // Runs base initialization, then clears the ListView's need-refresh-tree flag. Tree
        // content here comes from intiTree, refreshNode and the refresh branch of
        // beforeDoOperation.
        super.initialize();
        ((ListView) this.getView()).setNeedRefreshTree(Boolean.FALSE);
    }

    @Override
    public void initializeTree(EventObject e) {
        // Builds the whole cloud and app tree in one pass when the tree is initialized.
        this.intiTree();
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        // Hides new, edit and delete on the tree toolbar, so the tree itself cannot be edited from
        // this form.
        this.getView().setVisible(false, BTN_NEW, BTN_EDIT, BTN_DEL);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 为确定按钮绑定点击监听
        Button btn = this.getControl(BTNOK);
        // The OK button is bound only when the control exists, so layouts without it still load.
        if (btn != null) {
            btn.addClickListener(this);
        }
    }


    /**
     * With isSetAll, all three buttons get enable. Otherwise new gets enable and edit and delete
     * get its opposite; for example, (true, false) enables new and disables edit and delete. The
     * only shown call passes (false, true), which disables all three.
     */
    private void setBarItemEnable(boolean enable, boolean isSetAll) {
        if (isSetAll) {
            this.getView().setEnable(enable, BTN_NEW, BTN_EDIT, BTN_DEL);
        } else {
            this.getView().setEnable(enable, BTN_NEW);
            this.getView().setEnable(!enable, BTN_EDIT, BTN_DEL);
        }

    }

    /**
     * 获取当前选择对象
     */
    public Map<String, Object> getCurrentSelector() {

        Map<String, Object> ret = new HashMap<>();
        // Returns null when no row is focused. returnData checks for this, but the doOpenParent
        // branch passes the null straight to the parent.
        ListSelectedRow lsr = ((ListView) this.getView()).getCurrentSelectedRowInfo();
        if (lsr == null) {
            return null;
        }
        // The selected primary key is matched on dentityid of bos_entityobject. The map carries
        // that dentityid as "id", plus the number and name.
        QFilter filter = new QFilter("dentityid", "=", lsr.getPrimaryKeyValue());
        DynamicObject doj =
                QueryServiceHelper.queryOne("bos_entityobject", "id, dentityid, number, name", new QFilter[]{filter});

        ret.put("id", doj.get("dentityid"));
        ret.put("number", doj.get("number"));
        ret.put("name", doj.get("name"));

        return ret;

    }


    /**
     * 获取模型过滤条件
     */
    protected QFilter getModelFilter(String nodeId) {
        QFilter qFilter = null;
        ORM orm = ORM.create();
        // This check runs before the "-1" test, so the existence query also runs for the root. A
        // true result means the node id is a business cloud.
        boolean isCloud = orm.exists("bos_devportal_bizcloud", nodeId);

        // The root "-1" gives no node filter, leaving only the model-type condition.
        if (nodeId.equals("-1")) {
            qFilter = null;
        } else if (isCloud) {
            // A cloud node shows rows of every app whose bizcloud is that cloud, read straight
            // from bos_devportal_bizapp without the disabled-app pruning the tree applies.
            JSONArray units = this.getUnitIdsByCloudId(nodeId);
            qFilter = new QFilter(APP_ID, "in", units);
        } else {
            // Any other node is treated as an app. Its data, which getAppNodes sets to the
            // masterid, is looked up in the cached tree JSON so that the master app's rows show
            // too. Example: clicking extension app B whose masterid is A filters bizappid in {B,
            // A}.
            TreeView treeView = this.getControl("treeview");
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            String focusNodeId = focusNode.get("id").toString();
            TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get("treenodecache"), TreeNode.class);
            TreeNode node = root.getTreeNode(focusNodeId, 16);
            // Falls back to the focus node id when the node is not in the cache or carries no
            // data. The array then holds the clicked node id and the focus node id.
            String appId = node != null && node.getData() != null ? (String) node.getData() : focusNodeId;
            qFilter = new QFilter(APP_ID, "in", new String[]{nodeId, appId});
        }
        return qFilter;
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent nodeEvent) {
        // Base filters are built first. This adds the model-type filter, ANDed with the node
        // filter when getModelFilter returns one, and then marks the event cancelled.
        super.buildTreeListFilter(nodeEvent);
        String nodeId = nodeEvent.getNodeId().toString();
        QFilter qFilter = getModelFilter(nodeId);
        QFilter modelFilter = new QFilter(MODEL_TYPE, "in", getModelFilterContent());
        if (qFilter != null) {
            nodeEvent.addQFilter(modelFilter.and(qFilter));
        } else {
            nodeEvent.addQFilter(modelFilter);
        }
        nodeEvent.setCancel(true);
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only button sources are handled here; any other source goes to the base class.
        if (evt.getSource() instanceof Button) {
            Button btn = (Button) evt.getSource();
            // selectaction picks the return shape. "FieldEdit" sends a property-edit payload
            // through returnData, "doOpenParent" sends the getCurrentSelector map and closes, and
            // a missing value sends the list's selected rows and closes. Any other value returns
            // nothing and leaves the form open.
            String type = (String) this.getView().getFormShowParameter().getCustomParam("selectaction");
            if (type != null) {
                if (BTNOK.equalsIgnoreCase(btn.getKey()) && type.equals("FieldEdit")) {
                    this.returnData();
                } else if (BTNOK.equalsIgnoreCase(btn.getKey()) && type.equals("doOpenParent")) {
                    this.getView().returnDataToParent(this.getCurrentSelector());
                    this.getView().close();
                }

            } else {
                // With no selectaction, this branch runs for any button routed to this listener,
                // not only BTNOK.
                BillList billList = this.getControl(BILLISTAP);
                this.getView().returnDataToParent(billList.getSelectedRows());
                this.getView().close();
            }
            // The event is cancelled for every button that reaches this branch, whichever case ran
            // above.
            evt.setCancel(true);
        } else {
            super.beforeClick(evt);
        }
    }

    /**
     * Sends one record to the parent and closes, but only when a row is focused and its number
     * differs from the "value" custom parameter. Picking the current value again leaves the form
     * open with nothing returned.
     */
    protected void returnData() {

        Map<String, Object> row = this.getCurrentSelector();
        if (row != null) {

            Object oldId = this.getView().getFormShowParameter().getCustomParams().get("value");
            if (!ObjectUtils.nullSafeEquals(oldId, row.get("number"))) {

                // The parent receives a one-element list. itemId, metaType and propertyName are
                // echoed from the show parameters, "value" is the dentityid and "alias" is the
                // name, although the comparison above used the number.
                List<Map<String, Object>> paras = new ArrayList<>();
                Map<String, Object> para = new HashMap<>();
                para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
                para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
                para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
                para.put("value", row.get("id"));
                para.put("alias", row.get("name").toString());
                paras.add(para);
                this.getView().returnDataToParent(paras);
                this.getView().close();
            }
        }
    }


    /**
     * 树节点初始化
     */
    private void intiTree() {
        // The root id "-1" is the parent id given to each cloud node. getChildNodes and the
        // refresh handler both key on it.
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "QueryTreeListPlugin_0", BOS_DESIGNER_PLUGIN));
        root.setParentid("");
        root.setId("-1");
        root.setIsOpened(true);
        List<TreeNode> cloudNodes = this.getCloudNodes();
        Iterator<TreeNode> cloudIterator = cloudNodes.iterator();
        Set<String> disabledAppIds = getDisabledAppIds();
        // Fetched once and shared by every getAppNodes call, so all clouds see the same disabled
        // set and admin range.
        AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(RequestContext.get().getCurrUserId(), true);

        log.info("Appid is diabled : {}, needAdminAppRange : {}, rangeApp size : {}",
                disabledAppIds, adminAppResult.needAdminAppRange(), adminAppResult.getAppIds() == null ? "null"
                        : adminAppResult.getAppIds().size());
        // Clouds left with no visible apps are removed through the iterator. For example, a cloud
        // whose only app is disabled never appears.
        while (cloudIterator.hasNext()) {
            TreeNode cloudNode = cloudIterator.next();
            List<TreeNode> groupNodes = this.getAppNodes(cloudNode.getId(), disabledAppIds, adminAppResult);
            if (groupNodes != null && !groupNodes.isEmpty()) {
                addChildNode(cloudNode, groupNodes);
            } else {
                cloudIterator.remove();
            }
        }
        root.addChildren(cloudNodes);
        // getModelFilter reads this serialized tree to find an app's master id. It is written only
        // here, so lists rebuilt later by getChildNodes are not reflected in it.
        getPageCache().put("treenodecache", SerializationUtils.toJsonString(root));
        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());
        // Disables all three tree toolbar buttons, which initTreeToolbar has also hidden.
        this.setBarItemEnable(false, true);
    }

    /*
     * 获取云
     */
    private List<TreeNode> getCloudNodes() {
        List<TreeNode> cloudNode = new ArrayList<>();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pagetype");
        // With pagetype "extend", only the cloud that owns refappid is listed, built from "-1",
        // the cloud id and its localized name. Otherwise every cloud not in the disabled-cloud set
        // is listed.
        if (pageType != null && "extend".equals(pageType)) {
            String refAppId = (String) formShowParameter.getCustomParam("refappid");
            DynamicObject cloudObject = BizCloudServiceHelp.getBizCloudByAppID(refAppId);
            TreeNode node = new TreeNode("-1", cloudObject.getString("id"),
                    cloudObject.getLocaleString("name").getLocaleValue());
            cloudNode.add(node);
        } else {
            DynamicObjectCollection dynamicObjects = BizCloudServiceHelp.getAllBizClouds();
            Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
            log.info("Cloud is diabled : {}", disabledCloudIds);
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Disabled clouds are skipped here. Clouds that pass can still be dropped by the
                // caller if none of their apps remain.
                if (disabledCloudIds.contains(dynamicObject.getString("id"))) {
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

    /*
     * 获取应用
     */
    private List<TreeNode> getAppNodes(final String cloudId, Set<String> disabledAppIds, AdminAppResult adminAppResult) {

        List<TreeNode> appNodes = new ArrayList<>();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pagetype");
        // In "extend" mode the single app node is refappid, loaded from the metadata cache. No
        // disabled or admin-range check applies to it.
        if (pageType != null && "extend".equals(pageType)) {
            
            String refAppId = (String) formShowParameter.getCustomParam("refappid");
            AppMetadata refAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(refAppId, false);
            String refAppName = refAppMeta.getName().getLocaleValue();
           
            // Built from the cloud id, the app id and the localized name, with no masterid data.
            // getModelFilter therefore falls back to the focus node id for this node.
            TreeNode node = new TreeNode(cloudId, refAppId, refAppName);
            appNodes.add(node);
        } else {
            DynamicObjectCollection dynamicObjects = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
            // Master apps that have an extension in this cloud are replaced by that extension
            // before the checks below.
            dynamicObjects = getMergeAppCollection(dynamicObjects);
            for (DynamicObject dynamicObject : dynamicObjects) {
                String appId = dynamicObject.getString("id");
                // An app is out of range when the admin range applies and the user's app list is
                // null or lacks it. A null list with the range on therefore hides every app.
                boolean adminNotCharge = adminAppResult.needAdminAppRange() && (adminAppResult.getAppIds() == null
                        || !adminAppResult.getAppIds().contains(appId));
                if (disabledAppIds.contains(appId) || adminNotCharge) {
                    continue;
                }
                TreeNode node = new TreeNode();
                String masterId = dynamicObject.getString("masterid");
                node.setId(appId);
                node.setText(dynamicObject.getString("name"));
                node.setParentid(cloudId);
                // The masterid stored as node data lets getModelFilter add the master app's rows
                // when this node is clicked.
                node.setData(masterId);
                appNodes.add(node);
            }
        }

        return appNodes;
    }

    /**
     * 递归构造父子节点
     */
    private TreeNode addChildNode(TreeNode pnode, List<TreeNode> childNodes) {

        // Scans the whole list at each level and attaches each node whose parent id equals pnode's
        // id, recursing into it. App nodes all name the cloud as parent, so the recursive calls
        // find no further children. Returns pnode so the call can nest inside addChild.
        for (int i = 0; i < childNodes.size(); i++) {
            TreeNode cnode = childNodes.get(i);
            String parentId = cnode.getParentid();
            if (pnode.getId().equals(parentId)) {
                pnode.addChild(addChildNode(cnode, childNodes));
            }
        }
        return pnode;

    }

    /**
     * 当树控件节点的子节点点击加载按钮时触发，用于更新Tree的Model对象的TreeNode数据
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // 获取当前节点的子节点集合
        List<TreeNode> childNodes = this.getChildNodes(e.getNodeId());
        // Supplies the children of the node being expanded.
        e.setChildNodes(childNodes);
    }

    /**
     * For the root id, the cloud list is rebuilt with the same disabled and admin-range pruning as
     * intiTree. For any other id, the children already in the tree model are returned, and an id
     * not found yields null.
     */
    private List<TreeNode> getChildNodes(Object parentId) {
        List<TreeNode> cloudNodes = null;
        if (this.getTreeModel().getRoot().getId().equals(parentId)) {
            cloudNodes = getCloudNodes();
            Iterator<TreeNode> cloudIterator = cloudNodes.iterator();
            Set<String> disabledAppIds = getDisabledAppIds();
            AdminAppResult adminAppResult =
                    PermissionServiceHelper.getAdminApps(RequestContext.get().getCurrUserId(), true);
            log.info("Appid is diabled : {}, needAdminAppRange : {}, rangeApp size : {}", disabledAppIds,
                    adminAppResult.needAdminAppRange(), adminAppResult.getAppIds() == null ? "null"
                            : adminAppResult.getAppIds().size());
            while (cloudIterator.hasNext()) {
                TreeNode cloudNode = cloudIterator.next();
                List<TreeNode> groupNodes = this.getAppNodes(cloudNode.getId(), disabledAppIds, adminAppResult);
                if (groupNodes != null && !groupNodes.isEmpty()) {
                    addChildNode(cloudNode, groupNodes);
                } else {
                    cloudIterator.remove();
                }
            }
        } else {
            TreeNode node = this.getTreeModel().getRoot().getTreeNode((String) parentId, 20);
            if (node != null) {
                return node.getChildren();
            }
        }
        return cloudNodes;

    }

    /**
     * 获取过滤内容
     */
    protected JSONArray getModelFilterContent() {

        // Splits the "modeltype" parameter on commas without trimming, so "A,B" gives ["A","B"]. A
        // missing or empty value gives the single type QueryListModel.
        JSONArray modelFilterContent = new JSONArray();
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modeltype");
        if (modelType == null || "".equals(modelType)) {
            modelFilterContent.add("QueryListModel");
        } else {
            String[] modelTypes = modelType.split(",");
            for (int i = 0; i < modelTypes.length; i++) {
                modelFilterContent.add(modelTypes[i]);
            }
        }
        return modelFilterContent;
    }

    /**
     * Collects the id of each app in the cloud. A cloud with no apps yields an empty array, and so
     * an "in" filter over no values.
     */
    protected JSONArray getUnitIdsByCloudId(String bizCloudId) {
        JSONArray unitIds = new JSONArray();
        DynamicObjectCollection dynObjColl = getBizCloudDynamicObjectCollectionByCloudId(bizCloudId);
        for (int i = 0; i < dynObjColl.size(); i++) {
            DynamicObject dynamicObject = dynObjColl.get(i);
            String bizAppId = dynamicObject.getString("id");
            unitIds.add(bizAppId);
        }
        return unitIds;
    }

    private DynamicObjectCollection getBizCloudDynamicObjectCollectionByCloudId(String id) {
        QFilter q = new QFilter("bizcloud", "=", id);
        QFilter[] filters = {q};
        String selectFields = "id";
        DynamicObjectCollection dynObjColl =
                QueryServiceHelper.query("bos_devportal_bizapp", selectFields, filters);
        return dynObjColl;
    }

    /**
     * Returns the app row with exactly this id, or an empty collection when the id is not an app.
     * itemClick relies on that emptiness to reject the root or a cloud node.
     */
    private DynamicObjectCollection getBizCloudDynamicObjectCollectionByAPPId(String id) {

        QFilter q = new QFilter("id", "=", id);
        QFilter[] filters = {q};
        String selectFields = "id";
        DynamicObjectCollection dynObjColl =
                QueryServiceHelper.query("bos_devportal_bizapp", selectFields, filters);
        return dynObjColl;
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        // Handles only the "refresh" operation of a Refresh source. The tree model is refreshed
        // from "-1", the view's nodes are replaced by the new root, and focus returns to the
        // earlier node, or to the root if that node is gone. The list is then refreshed for that
        // node and the operation is cancelled.
        if (evt.getSource() instanceof Refresh && StringUtils.equals("refresh", ((Refresh) evt.getSource()).getOperateKey())) {
            String focusId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
            this.getTreeModel().refreshNode("-1");
            TreeNode root = this.getTreeModel().getRoot();
            this.getTreeListView().getTreeView().deleteAllNodes();
            this.getTreeListView().getTreeView().addNode(root);
            TreeNode focusNode = root.getTreeNode(focusId, 20);
            if (focusNode == null) {
                focusNode = root;
            }
            // Expanded before focusing so the refocused node's children are shown.
            focusNode.setExpend(true);
            this.getTreeListView().getTreeView().focusNode(focusNode);
            this.getTreeListView().refreshTreeNode(focusNode.getId(), true);
            evt.setCancel(true);
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The list filter always carries the model-type condition plus one app condition chosen by
        // whether an admin range applies.
        QFilter modelFilter = new QFilter(MODEL_TYPE, "in", getModelFilterContent());
        List<QFilter> customQFilters = new ArrayList<>();
        customQFilters.add(modelFilter);
        AdminAppResult adminAppResult =
                PermissionServiceHelper.getAdminApps(RequestContext.get().getCurrUserId(), true);
        if (adminAppResult.needAdminAppRange()) {
            List<String> adminAppIds = adminAppResult.getAppIds();
            // Under an admin range, the user's apps minus extensions of disabled apps are allowed.
            // A null or empty range becomes an "in" filter over an empty list.
            if (!CollectionUtils.isEmpty(adminAppIds)) {
                Set<String> extendAppIds = getExtendAppIds();
                if (!extendAppIds.isEmpty()) {
                    adminAppIds.removeAll(extendAppIds);
                }
                QFilter adminAppFilter = new QFilter(APP_ID, "in", adminAppIds);
                customQFilters.add(adminAppFilter);
            } else {
                QFilter adminFilter = new QFilter(APP_ID, "in", Collections.emptyList());
                customQFilters.add(adminFilter);
            }
        } else {
            // Without an admin range, rows of disabled apps and of their extension apps are
            // excluded.
            Set<String> disableObjIds = getDisabledAppIds();
            QFilter filter = new QFilter(APP_ID, "not in", disableObjIds);
            customQFilters.add(filter);
        }
        e.setCustomQFilters(customQFilters);
    }

    /**
     * Returns the extension apps whose master app is disabled.
     */
    private Set<String> getExtendAppIds() {
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        return getExtendAppIds(disabledAppIds);
    }

    /**
     * Adds to the disabled ids each app whose masterid is one of them, so an extension is hidden
     * along with its master; for example, disabled {A} with B extending A gives {A, B}. The set
     * returned by ManageServiceHelper is extended in place.
     */
    private Set<String> getDisabledAppIds() {
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        Set<String> extendAppIds = getExtendAppIds(disabledAppIds);
        disabledAppIds.addAll(extendAppIds);
        return disabledAppIds;
    }

    /**
     * Queries apps whose masterid is in the given set and keeps their non-blank ids. A null or
     * empty result gives an empty set.
     */
    private Set<String> getExtendAppIds(Set<String> bizAppId) {

        String selectFields = "id";
        QFilter[] filters = {new QFilter("masterid", "in", bizAppId)};
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_devportal_bizapp", selectFields, filters);
        Set<String> extendAppIds = new HashSet<>();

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


    @Override
    public void itemClick(ItemClickEvent evt) {
        // tblnew requires a current node that is an app row. A missing node, the root "-1" or a
        // cloud node raises a business exception with a localized hint.
        if ("tblnew".equals(evt.getItemKey())) {
            Object currentNodeObj = this.getTreeModel().getCurrentNodeId();
            if (currentNodeObj == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务云下的应用节点", "QueryTreeListPlugin_2", BOS_DESIGNER_PLUGIN));
            }

            String nodeId = currentNodeObj.toString();
            DynamicObjectCollection dynColl = this.getBizCloudDynamicObjectCollectionByAPPId(nodeId);
            if (dynColl.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请先选择左树业务云下的应用节点。", "QueryTreeListPlugin_1", BOS_DESIGNER_PLUGIN));
            }
        } else if ("tbldel".equals(evt.getItemKey())) {
            // Delete asks for confirmation only when rows are selected. The answer arrives in
            // confirmCallBack under the id "deleteQueryConfig".
            if (((IListView) this.getView()).getSelectedRows().size() > 0) {
                ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener("deleteQueryConfig", this);
                this.getView().showConfirm(ResManager.loadKDString("删除该记录后，将无法恢复，\r\n确定要删除该记录吗？", "QueryTreeListPlugin_3", BOS_DESIGNER_PLUGIN),
                        MessageBoxOptions.OKCancel, confirmCallBacks);
            }
        }
    }

    @Override
        public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
            // After the "new" operation, opens the query design form cts_querydynsource in a new
            // main tab for the current node's app. Its close callback leads to closedCallBack,
            // which refreshes the list.
            if ("new".equals(afterDoOperationEventArgs.getOperateKey())) {
                Object currentNodeObj = this.getTreeModel().getCurrentNodeId();
                if (currentNodeObj != null) {
                    String nodeId = currentNodeObj.toString();
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("cts_querydynsource");
                    showParameter.getCustomParams().put("currentBizAppId", nodeId);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "tblnew"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }
            }
            super.afterDoOperation(afterDoOperationEventArgs);
        }
    
    
        @Override
        public void confirmCallBack(MessageBoxClosedEvent event){
            super.confirmCallBack(event);
            // Deletes only the focused row's form metadata, even when several rows are selected.
            // On failure the returned message is shown; on success the list is refreshed and its
            // selection cleared.
            if (event.getCallBackId().equals("deleteQueryConfig")) {
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    IListView listView = (IListView) this.getView();
                    String id = (String) listView.getFocusRowPkId();
                    Map<String, Object> resultMap = MetadataDao.delFormMetadata(id);
                    // The result map must carry a Boolean "success", because it is unboxed here.
                    if (false == ((Boolean) resultMap.get("success")).booleanValue()) {
                        this.getView().showErrorNotification(resultMap.get("message").toString());
                    } else {
                        IListView iListView = (IListView) this.getView();
                        iListView.refresh();
                        iListView.clearSelection();
                    }
                }
            }
        }
    
        /**
         * Empty body, so a row double-click triggers nothing from this class.
         */
        @Override
        public void listRowDoubleClick(ListRowClickEvent evt){
        }
    
        @Override
        public void billListHyperLinkClick(HyperLinkClickArgs evt){
            IListView listView = (IListView) this.getView();
            // A list whose root control key ends in "f7" keeps the default hyperlink handling.
            // Elsewhere the click is cancelled and the query design opens for the focused row.
            if (listView.getRootControl().getKey().endsWith("f7")) {
                return;
            }
    
            evt.setCancel(true);
            final String queryEntityId = (String) listView.getFocusRowPkId();
            this.openPage(queryEntityId);
        }
    
        @Override
        public void closedCallBack(ClosedCallBackEvent event){
            // Every closed child form, whatever its callback id, resets the list to the first page
            // and refreshes it.
            super.closedCallBack(event);
            this.refreshBillList();
        }
    
        public void refreshBillList(){
            BillList billList = (BillList) this.getControl("billlistap");
            // Starts from the first page so the refreshed list is not left on the earlier page
            // index.
            billList.getEntryState().setCurrentPageIndex(0);
            billList.refresh();
        }
    
        /**
         * Opens the designer in edit mode with the form's number and id, plus the app and unit ids
         * read by getBizAppMap. Either id is null when the query finds no match.
         */
        private void openPage(final String queryEntityId){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cts_querydynsource");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            final String queryEntityNumber = MetadataDao.getNumberById(queryEntityId);
            showParameter.setCustomParam("queryEntityNumber", queryEntityNumber);
            showParameter.setCustomParam("queryEntityId", queryEntityId);
            final Map<String, String> appMap = getBizAppMap(queryEntityId);
            showParameter.setCustomParam("currentBizAppId", appMap.get("appId"));
            showParameter.setCustomParam("currentUnitId", appMap.get("unitId"));
            this.getView().showForm(showParameter);
    
        }
    
        @SuppressWarnings("unchecked")
        private Map<String, String> getBizAppMap(final String queryEntityId){
            // Reads the form's app id and, through the left join, its unit relation. unitId is
            // null when no relation row exists, and the map stays empty when no form has this id.
            // Only the first row is read.
            String sql =
                    "select a.FBIZAPPID,b.FBIZUNITID from t_meta_formdesign a left join t_meta_bizunitrelform b on a.FBIZAPPID = b.FBIZAPPID and a.fid = b.fformid "
                            + "where a.FID = ?";
            // Type code 12 is java.sql.Types.VARCHAR, which binds the id as a string to the single
            // placeholder.
            SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FID", 12, queryEntityId)};
            ResultSetHandler<Object> callBackHanlder = rs -> {
                Map<String, String> bizUnitMap = new HashMap<>();
                try {
                    if (rs.next()) {
                        bizUnitMap.put("appId", rs.getString(1));
                        bizUnitMap.put("unitId", rs.getString(2));
                    }
                    return bizUnitMap;
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s",
                            new Object[]{e.getMessage()})});
                }
            };
            return (Map<String, String>) DB.query(DBRoute.meta, sql, params, callBackHanlder);
    
        }

    /**
     * Drops each app that another app in the collection names as its masterid, keeping the
     * extension in its place, and preserves order. For example, rows A (no masterid) and B
     * (masterid A) yield only B.
     */
    private DynamicObjectCollection getMergeAppCollection(DynamicObjectCollection dynamicObjects){
        Set<String> removeAppIdSet = new HashSet<>();
        for (DynamicObject dynObj : dynamicObjects) {
            String masterId = dynObj.getString("masterid");
            if(!kd.bos.util.StringUtils.isEmpty(masterId)){
                removeAppIdSet.add(masterId);
            }
        }
        DynamicObjectCollection appCollection = new DynamicObjectCollection();
        for (DynamicObject dynObj : dynamicObjects) {
            if(!removeAppIdSet.contains(dynObj.getString("id"))){
                appCollection.add(dynObj);
            }
        }
        return appCollection;

    }


}
