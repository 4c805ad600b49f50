/*
 * Drives a tree-plus-list page that lists the database tables of bill and base entities, grouped
 * under clouds and apps. The tree starts from a subsystem tree, and entity nodes are loaded into
 * an app only when it is first clicked. The focused node becomes a list filter: a cloud id, the
 * ids of an app's master and extension apps, or an entity number. The nested provider reads the
 * table records and adds caption and parent-table data from the JSON in T_META_TABLEDICTION.
 * Toolbar buttons start export jobs, sync or clear the dictionary, and closed callbacks either
 * show the job's error or open its URL. A hyperlink click opens a detail form using the
 * "table@@entityId" key that the provider gives each row.
 */
package kd.bos.newdevportal.table;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityObjectReader;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;

public class TableManagerListPlugin extends StandardTreeListPlugin implements ListHyperLinkClickListener, HyperLinkClickListener,
        IConfirmCallBack {

    /**
     * Control key of the bill list; initialize, registerListener and hyperLinkClick all fetch the
     * list through it.
     */
    private static final String Key_BillListCtl = "billlistap";
    /**
     * One key with three roles: list column, property of each provider row, and custom parameter
     * passed to the detail form.
     */
    private final static String KEY_TABLENAME = "tablename";
    /**
     * Action id for the export job form; closedCallBack reads the job's task result under this id.
     */
    private final static String CLOSE_CALLBACK_EXPORT = "CloseCallBack_Export";
    /**
     * Action id for the modal that picks the export format; closedCallBack starts the chosen
     * export job under this id.
     */
    private final static String CLOSE_CALLBACK_EXPORTPAGE = "CloseCallBack_ExportPage";
    private final static String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    private Map<String, String> providerContext = new HashMap<>();

    private Map<String, String> getProviderContext() {
        return providerContext;
    }

    /**
     * Used by the provider to log rows whose dictionary JSON fails to parse, so such a row is
     * skipped and does not fail the page.
     */
    private static final Log log = LogFactory.getLog(TableManagerListPlugin.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new EntityTableListProvider(getProviderContext(), getView()));
    }

    @Override
    public void initializeTree(EventObject e) {

        // 根节点「全部」
        BizAppService appService = ServiceFactory.getService(BizAppService.class);
        // Only the root of the app-level subsystem tree is used; the caller then replaces its text
        // with a localized label.
        TreeNode root = (TreeNode) appService.getSubsysTree(null, null, null, "app", true, false, false);

        TreeView treeView = this.getView().getControl("treeview");
        root.setText(ResManager.loadKDString("全部", "TableManagerListPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
        treeView.addNode(root);

        this.getTreeListView().getTreeModel().setRoot(root);

        // 切换到第一个节点
        this.getTreeListView().getTreeView().focusNode(root);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        TreeNode root = this.getTreeListView().getTreeModel().getRoot();
        TreeNode node = root.getTreeNode(nodeId, 10);
        Object type = node.getData();
        if (StringUtils.equalsIgnoreCase("cloud", String.valueOf(type))) {
            // A cloud with no child list is passed to the standard handling, and the method
            // returns before the model root is set again.
            if (node.getChildren() == null) {
                super.treeNodeClick(e);
                return;
            }
            for (TreeNode app : node.getChildren()) {
                if (app.getChildren() == null || app.getChildren().isEmpty()) {
                    fillEntityNode(app.getId(), app);
                }
            }
        } else if (StringUtils.equalsIgnoreCase("app", String.valueOf(type))) {
            if (node.getChildren() == null || node.getChildren().isEmpty()) {
                fillEntityNode(node.getId(), node);
            }
        }
        // Sets the root again so the model keeps the children that fillEntityNode attached.
        this.getTreeListView().getTreeModel().setRoot(root);
    }

    /**
     * Builds the entity nodes of one app, limited to bill and base form models that are not
     * templates. The nodes are added to the view and also attached as the node's children, so the
     * empty-children checks in treeNodeClick skip this app on later clicks.
     */
    private void fillEntityNode(String appId, TreeNode node) {
        QFilter[] qf = new QFilter[2];
        List<String> modelTypes = new ArrayList<>();
        modelTypes.add("BillFormModel");
        modelTypes.add("BaseFormModel");
        qf[0] = new QFilter("modeltype", "in", modelTypes);
        qf[1] = new QFilter("istemplate", "=", Boolean.FALSE);
        List<TreeNode> billNode = EntityObjectReader.buildBillNodesInApp(appId, qf);
        this.getTreeListView().getTreeView().addNodes(billNode);
        node.setChildren(billNode);
    }

    @Override
    public void afterBindData(EventObject e) {
        TreeNode currNode = null;
        Map<String, Object> currNodeMap = getTreeListView().getTreeView().getTreeState().getFocusNode();
        if (currNodeMap == null) {
            currNode = getTreeModel().getRoot();
        } else {
            // The tree state stores the focused node as a plain map, so the map goes through JSON
            // to become a TreeNode.
            currNode = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(currNodeMap), TreeNode.class);
        }
        getTreeListView().getTreeView().focusNode(currNode);
        this.getView().setVisible(false, new String[]{"btnnew", "btnedit", "btndel"});
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        // With no node id, the lookup uses the id "rootNode", which lists every table.
        String nodeId = e.getNodeId() == null ? "rootNode" : e.getNodeId().toString();
        TreeNode node = this.getTreeListView().getTreeModel().getRoot().getTreeNode(nodeId, 10);
        Object type = node.getData();
        if (StringUtils.equalsIgnoreCase("cloud", String.valueOf(type))) {
            e.addQFilter(new QFilter("entity.bizapp.bizcloud.id", "=", nodeId));
        } else if (StringUtils.equalsIgnoreCase("app", String.valueOf(type))) {
            // Example: an extension app B, whose master is A, gives the filter "entity.bizapp.id
            // in [A, B, ...]" from getAppIdsBy. Tables of the master and of every sibling
            // extension are therefore listed together.
            e.addQFilter(new QFilter("entity.bizapp.id", "in", getAppIdsBy(nodeId)));
        } else if (StringUtils.equalsIgnoreCase("root", String.valueOf(type))) {
        } else {
            e.addQFilter(new QFilter("entity.number", "=", node.getId()));
        }

    }

    /**
     * Gives back the master app of the given app together with every app whose masterid points to
     * that master. An app whose type is "0" is its own master; any other app uses its masterid. If
     * the id is unknown, or no master can be found, the result is an empty list.
     */
    private List<String> getAppIdsBy(String appId) {
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        // Example: apps A (type "0"), B (masterid A) and C (masterid A). For "B" the master is A,
        // and the second pass returns [A, B, C] in the order of getAllBizApps.
        String masterId = allApps.stream().filter(obj -> StringUtils.equals(appId, obj.getString("id")))
                .findFirst().map(app -> {
                    String tType = app.getString("type");
                    if (StringUtils.equals("0", tType)) {
                        return app.getString("id");
                    } else {
                        return app.getString("masterid");
                    }
                }).orElse("");
        if (StringUtils.isBlank(masterId)) {
            return new ArrayList<>();
        }
        return allApps.stream().filter(obj -> {
            String tId = obj.getString("id");
            String tMasterId = obj.getString("masterid");
            return StringUtils.equals(masterId, tId) || StringUtils.equals(masterId, tMasterId);

        }).map(obj -> obj.getString("id")).collect(Collectors.toList());
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(Key_BillListCtl);

        // Only dynamic text columns are handled. Each one shows the row-data value whose key
        // matches the column key, and an unlisted key shows an empty string because fmtValue
        // starts as "".
        billList.addPackageDataListener(t -> {
            Object src = t.getSource();
            if (!(src instanceof DynamicTextColumnDesc)) {
                return;
            }
            AbstractColumnDesc dytextcol = (AbstractColumnDesc) src;
            Object fmtValue = "";
            Object tableName = t.getRowData().get(KEY_TABLENAME);
            switch (dytextcol.getKey()) {
                case KEY_TABLENAME: {
                    fmtValue = tableName;
                    break;
                }
                case "reftablename": {
                    Object refTable = t.getRowData().get("reftablename");
                    // 表名相同时 参照表不显示
                    fmtValue = StringUtils.equalsIgnoreCase(String.valueOf(tableName), String.valueOf(refTable)) ? "" : refTable;
                    break;
                }
                case "tabledesc": {
                    fmtValue = t.getRowData().get("tabledesc");
                    break;
                }
                case "bizapp": {
                    fmtValue = t.getRowData().get("bizapp");
                    break;
                }
                case "bizcloud": {
                    fmtValue = t.getRowData().get("bizcloud");
                    break;
                }
                case "refentity": {
                    fmtValue = t.getRowData().get("refentity");
                    break;
                }
                case "modifier": {
                    fmtValue = t.getRowData().get("modifier");
                    break;
                }
                case "modifytime": {
                    fmtValue = t.getRowData().get("modifytime");
                    break;
                }
                default:
                    break;
            }
            t.setFormatValue(fmtValue);
        });

        // Before each bind, a page size above the limit is cut back to the limit and a tip shows
        // that limit.
        billList.addBeforeBindDataListener(e -> {
            BillList billListCtl = (BillList) this.getView().getControl(Key_BillListCtl);
            if (billListCtl == null) {
                return;
            }
            int curPageRows = billListCtl.getPageRow();
            // The limit comes from the JVM system property devp.tabledictlist.maxrowsize, or is 50
            // when that property is not set. For example, a page size of 100 becomes 50.
            int maxsize = Integer.getInteger("devp.tabledictlist.maxrowsize", 50);
            if (curPageRows > maxsize) {
                billListCtl.getEntryState().setPageRows(maxsize);
                getView().showTipNotification(String.format(ResManager.loadKDString("当前每页数据最大值为：%s。", "TableManagerListPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN), maxsize));
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl(Key_BillListCtl);
        billList.addListHyperLinkClickListener(this);
        billList.addHyperClickListener(this);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        if ("btnexport".equals(itemKey)) {
            startExportTask(getExportAppIds());
        } else if ("sync".equals(itemKey)) {
            EntityTableUtil.syncAll();
        } else if ("clearall".equals(itemKey)) {
            DB.execute(DBRoute.meta, "TRUNCATE TABLE T_META_TABLEDICTION");
        } else if ("clearduplicate".equals(itemKey)) {
            EntityTableUtil.clearDuplicateData();
        } else if ("btnexportpage".equals(itemKey)) {
            long userId = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            // Only the value 1 counts as granted; any other value shows the error and returns
            // before the picker opens.
            int flag = PermissionServiceHelper.checkPermission(userId, 0L, appId, "bos_devp_tablediction",
                    "4730fc9f000004ae");
            if (flag != 1) {
                getView().showErrorNotification(ResManager
                        .loadKDString("没有数据字典的导出权限，请添加权限后操作。",
                                "TableManagerListPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN)
                );
                return;
            }
            // The picker's result comes back through closedCallBack under
            // CLOSE_CALLBACK_EXPORTPAGE, and that is where the formatted export job is started.
            FormShowParameter show = new FormShowParameter();
            show.setFormId("bos_devp_tableexportnode");
            CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_CALLBACK_EXPORTPAGE);
            show.setCloseCallBack(closeCallBack);
            show.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(show);

            // Each COUNT query loops over the result set, so the last row read wins; when no row
            // comes back, the value stays 0.
            long entitySize = DB.query(DBRoute.meta, "SELECT COUNT(1) FROM T_META_ENTITYINFO", rs -> {
                long size = 0;
                while (rs.next()) {
                    size = rs.getLong(1);
                }
                return size;
            });
            long tableSize = DB.query(DBRoute.meta, "SELECT COUNT(1) FROM T_META_TABLEDICTION", rs -> {
                long size = 0;
                while (rs.next()) {
                    size = rs.getLong(1);
                }
                return size;
            });
            // Fewer dictionary rows than entities starts a full sync on a pool thread that carries
            // the request context. The modal is already open at this point, so the user does not
            // wait for the sync.
            if (entitySize > tableSize) {
                // The current time is added to the key, so each click gives the run its own key.
                ThreadPools.executeOnceIncludeRequestContext("entitytabledictsync+" + System.currentTimeMillis(), () -> {
                    EntityTableUtil.syncAll();
                });
            }
        }
    }

    /**
     * Starts an export job over the given apps with no format parameter; an empty list starts no
     * job. The job runs in realtime under app "bos", with DataDictExportTask and the app ids as
     * parameters. Its result returns to closedCallBack as CLOSE_CALLBACK_EXPORT.
     */
    private void startExportTask(List<String> appIds) {
        if (appIds.isEmpty()) {
            return;
        }
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("数据字典Html导出", "TableManagerListPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.bos.newdevportal.table.DataDictExportTask");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appIds", appIds);
        jobInfo.setParams(params);
        // This setter runs after the one above, so Lang.get() is the language the job keeps.
        jobInfo.setRunByLang(Lang.get());
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_CALLBACK_EXPORT);
        JobForm.dispatch(jobInfo, this.getView(), closeCallBack);
    }

    /**
     * Starts the same export job, but also passes exportFormat. The job name reads "Excel" for
     * format "1" and "Html" for any other value. The job is dispatched through JobFormInfo so it
     * may run in the background, and it still reports back under CLOSE_CALLBACK_EXPORT.
     */
    private void startExportTask(List<String> appIds, String exportFormat) {
        if (appIds.isEmpty()) {
            return;
        }
        String format = "Html";
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        jobInfo.setJobType(JobType.REALTIME);
        if ("1".equals(exportFormat)) {
            format = "Excel";
        }
        jobInfo.setName(String.format(ResManager.loadKDString("数据字典%s导出", "TableManagerListPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN), format));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.bos.newdevportal.table.DataDictExportTask");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appIds", appIds);
        params.put("exportFormat", exportFormat);
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_CALLBACK_EXPORT);
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        JobForm.dispatch(clientJobInfo, this.getView());
    }

    // @return Map <cloudId,AppId>
    private Map<String, String> getCloudAndAppIds2Export() {
        Map<String, String> r = new HashMap<>(16);
        Map<String, Object> nodeInfo = getTreeListView().getTreeView().getTreeState().getFocusNode();
        String nodeId = nodeInfo == null ? "rootNode" : nodeInfo.get("id").toString();
        TreeNode node = this.getTreeListView().getTreeModel().getRoot().getTreeNode(nodeId, 10);

        Object type = node.getData();

        if (StringUtils.equalsIgnoreCase("cloud", String.valueOf(type))) {
            List<String> appsIds = BizAppServiceHelp.getAppsIdByCloudId(nodeId);
            for (String appsId : appsIds) {
                r.put(nodeId, appsId);
            }
        } else if (StringUtils.equalsIgnoreCase("app", String.valueOf(type))) {
            TreeNode cldNode = this.getTreeListView().getTreeModel().getRoot().getTreeNode(node.getParentid(), 10);
            r.put(cldNode.getId(), nodeId);
        } else if (StringUtils.equalsIgnoreCase("root", String.valueOf(type))) {
            DynamicObjectCollection bizApps = BizAppServiceHelp.getAllBizApps();
            for (DynamicObject obj : bizApps) {
                String cloudId = obj.getString("bizcloud");
                String appId = obj.getString("id");
                r.put(cloudId, appId);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("不支持按实体导出。", "TableManagerListPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN));
            return null;
        }
        return r;
    }

    /**
     * Gives the ids of the apps to export for the focused node. A cloud gives all of its apps, an
     * app gives its master and extension apps, and the root gives every app with a non-null id. An
     * entity node or any other node gives an empty list, so startExportTask then starts nothing.
     */
    private List<String> getExportAppIds() {
        List<String> l = new ArrayList<>();
        Map<String, Object> nodeInfo = getTreeListView().getTreeView().getTreeState().getFocusNode();
        // With no focused node, the export covers the root, which means every app.
        String nodeId = nodeInfo == null ? "rootNode" : nodeInfo.get("id").toString();
        TreeNode node = this.getTreeListView().getTreeModel().getRoot().getTreeNode(nodeId, 10);

        Object type = node.getData();

        if (StringUtils.equalsIgnoreCase("cloud", String.valueOf(type))) {
            l.addAll(BizAppServiceHelp.getAppsIdByCloudId(nodeId));
        } else if (StringUtils.equalsIgnoreCase("app", String.valueOf(type))) {
            l.addAll(getAppIdsBy(nodeId));
        } else if (StringUtils.equalsIgnoreCase("root", String.valueOf(type))) {
            DynamicObjectCollection bizApps = BizAppServiceHelp.getAllBizApps();
            for (DynamicObject obj : bizApps) {
                Object id = obj.get("id");
                if (id == null) {
                    continue;
                }
                l.add(id.toString());
            }
        }
        return l;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), CLOSE_CALLBACK_EXPORT)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                if (result.containsKey("taskinfo")) {
                    // The task info comes back as a JSON string that must be turned back into a
                    // TaskInfo before isTaskEnd can be read.
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (StringUtils.isNotBlank(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        if (taskInfo.isTaskEnd()) {
                            String data = taskInfo.getData();
                            JSONObject jsonObject = JSONObject.parseObject(data);

                            String error = jsonObject.getString("error");
                            if (StringUtils.isNotBlank(error)) {
                                this.getView().showErrorNotification(error);
                                return;
                            }
                            String url = jsonObject.getString("url");
                            if (StringUtils.isNotBlank(url)) {
                                this.getView().openUrl(url);
                            }
                        }
                    }
                }
            }
        } else if (CLOSE_CALLBACK_EXPORTPAGE.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                // The picker returns the format code and the chosen app ids. Codes "1" and "2"
                // both start a job, and any other value, including a missing one, starts nothing.
                String exportFormat = (String) result.get("exportFormat");
                List<String> appIds = (List<String>) result.get("exportAppIds");
                if ("2".equals(exportFormat)) {
                    startExportTask(appIds, exportFormat);
                } else if ("1".equals(exportFormat)) {
                    startExportTask(appIds, exportFormat);
                }
            }
        }
    }

    static class EntityTableListProvider extends ListDataProvider {

        /**
         * 设置一次获取的最大行数
         */
        @Override
        public int getMaxReturnData() {
            // Caps how many rows one fetch may return.
            return 10000;
        }

        @Override
        public int getRealCount() {
            ORM orm = ORM.create();
            StringBuilder sb = new StringBuilder();
            sb.append("tablename,id");
            List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(new QFilter("entity.bizapp.id", "is not null", ""));
            qFilterList.add(new QFilter("entity.id", "is not null", ""));
            qFilterList.add(new QFilter("tablename", "!=", "t_isv_xxx"));
            if (this.getQueryBuilder().getFilters().length > 0) {
                qFilterList.addAll(Arrays.asList(this.getQueryBuilder().getFilters()));
            }
            // The DataSet is closed by try-with-resources even when count throws.
            try (DataSet dataSet = orm.queryDataSet("tabledictlist", this.getQueryBuilder().getEntityName(), sb.toString(), qFilterList.toArray(new QFilter[qFilterList.size()]))) {
                return dataSet.distinct().count("id", false);
            }
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            ORM orm = ORM.create();
            StringBuilder sb = new StringBuilder();
            sb.append("tablename,id,")
                    .append("entity,entity.id,entity.name,entity.number,entity.bizapp,entity.bizapp.name,")
                    .append("entity.bizapp.bizcloud,entity.bizapp.bizcloud.name");
            String selectFields = sb.toString();
            List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(new QFilter("entity.bizapp.number", "is not null", ""));
            qFilterList.add(new QFilter("tablename", "!=", "t_isv_xxx"));
            qFilterList.add(new QFilter("entity.number", "is not null", ""));
            qFilterList.add(new QFilter("entity.bizapp.bizcloud", "!=", "2HGKCE94QELW"));
            qFilterList.add(new QFilter("entity.bizapp", "!=", "2HGKTA7HH43C"));
            if (this.getQueryBuilder().getFilters().length > 0) {
                qFilterList.addAll(Arrays.asList(this.getQueryBuilder().getFilters()));
            }

            // A plain in-memory type whose string primary key "id" holds the composite key. Every
            // property the package-data listener reads is registered here, so each column can find
            // its value.
            DynamicObjectType type = new DynamicObjectType("queryplain");
            DynamicSimpleProperty pkprop = new DynamicSimpleProperty("id", String.class, "");
            pkprop.setPrimaryKey(true);
            type.registerSimpleProperty(pkprop);
            type.registerSimpleProperty(new DynamicSimpleProperty(KEY_TABLENAME, String.class, null));
            type.registerSimpleProperty(new DynamicSimpleProperty("tabledesc", String.class, null));
            type.registerSimpleProperty(new DynamicSimpleProperty("reftablename", String.class, null));
            type.registerSimpleProperty(new DynamicSimpleProperty("bizapp", String.class, null));
            type.registerSimpleProperty(new DynamicSimpleProperty("bizcloud", String.class, null));
            type.registerSimpleProperty(new DynamicSimpleProperty("refentity", String.class, null));
            type.registerSimpleProperty(new DynamicSimpleProperty("modifier", String.class, null));
            type.registerSimpleProperty(new DynamicSimpleProperty("modifytime", String.class, null));
            type.registerSimpleProperty(new DynamicSimpleProperty("pk", String.class, null));

            DynamicObjectCollection cols = new DynamicObjectCollection(type, null);
            List<Object> ids = new ArrayList<>(10);

            try (DataSet dataSet = orm.queryDataSet("tabledictlist", this.getQueryBuilder().getEntityName(), selectFields,
                    qFilterList.toArray(new QFilter[qFilterList.size()]), null, getQueryBuilder().getStart(), getQueryBuilder().getLimit())) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Object id = row.get("id");
                    // The record ids are gathered so the dictionary JSON for the whole page can be
                    // read with one IN query.
                    ids.add(id);
                    String tableName = row.getString(KEY_TABLENAME);
                    String entityId = String.valueOf(row.getString("entity.id"));
                    // Example: table "T_X" and entity "E1" give the key "T_X@@E1". hyperLinkClick
                    // splits this key on "@@" to get the table name and the entity id back.
                    DynamicObject object = new DynamicObject(type, tableName + "@@" + entityId);
                    object.set("pk", id);
                    // The table name is shown in lower case, while tabledesc first holds the raw
                    // name and keeps it when no caption is found.
                    object.set(KEY_TABLENAME, tableName.toLowerCase());
                    object.set("bizapp", row.getString("entity.bizapp.name"));
                    object.set("bizcloud", row.getString("entity.bizapp.bizcloud.name"));
                    object.set("refentity", row.getString("entity.name"));
                    object.set("tabledesc", tableName);
                    cols.add(object);
                }
            }

            SqlBuilder extDataSql = new SqlBuilder();
            extDataSql.append("select fid , fdata from t_meta_tablediction where ").appendIn("fid", ids.toArray());
            // When the page read no rows, the IN query is not run and an empty map takes its
            // place.
            Map<String, Map<String, Object>> extInfos = ids.isEmpty() ? new HashMap<>(10) : DB.query(DBRoute.meta, extDataSql, rs -> {
                Map<String, Map<String, Object>> ext = new HashMap<>();
                while (rs.next()) {
                    String id = rs.getString("fid");
                    try {
                        String extData = rs.getString("fdata");
                        if (StringUtils.isNotBlank(extData)) {
                            // A row whose fdata is blank, or whose JSON fails to parse, is left
                            // out of the map; a parse failure is logged, not thrown.
                            ext.put(id, SerializationUtils.fromJsonString(extData, Map.class));
                        }
                    } catch (Exception e) {
                        log.error("数据表描述查询失败:" + e.getMessage(), e);
                    }
                }
                return ext;
            });
            // Each row's "pk" joins it to its JSON. A caption map becomes a LocaleString, and its
            // string form replaces tabledesc. A non-blank "parenttable" fills reftablename, which
            // the list hides when it equals the table name.
            for (DynamicObject obj : cols) {
                String pk = obj.getString("pk");
                Map<String, Object> ext = extInfos.get(pk);
                if (ext != null) {
                    Object caption = ext.get("caption");
                    Object ptable = ext.get("parenttable");
                    if (caption instanceof Map) {
                        LocaleString desc = LocaleString.fromMap((Map) caption);
                        obj.set("tabledesc", desc.toString());
                    }
                    if (!StringUtils.isNotBlank(ptable)) {
                        continue;
                    }
                    obj.set("reftablename", ptable.toString());
                }
            }
            // Stores the rows on the query result as well as returning them.
            this.getQueryResult().setCollection(cols);
            return cols;
        }

        public EntityTableListProvider(Map<String, String> refEntityNums){
        }

        public EntityTableListProvider(Map<String, String> refEntityNums, IFormView view) {
            this(refEntityNums);
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode parent = root.getTreeNode(nodeId, 20);
        TreeNode cnode = root.getTreeNode(nodeId, 5);
        e.setChildNodes(cnode.getChildren());
        if (parent != null) {
            //定位到多级路径中的某一层时，将此层树结构进行展开
            getTreeListView().getTreeView().expand(nodeId);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        FormShowParameter show = new FormShowParameter();
        BillList billList = this.getControl(Key_BillListCtl);
        Object pk = billList.getFocusRowPkId();
        show.setFormId("devn_tablesheetdetail");
        String pkStr = String.valueOf(pk);
        String[] info = pkStr.split("@@");
        if (info.length < 2) {
            throw new KDException("err data");
        }
        show.setCustomParam(KEY_TABLENAME, info[0]);
        show.setCustomParam("entityId", info[1]);
        String dbroute = EntityMetadataCache.getDataEntityType(MetadataDao.getEntityNumberById(info[1])).getDBRouteKey();
        show.setCustomParam("dbroute", dbroute);

        IFormView formView = this.getView();
        ShowType showType = this.getView().getFormShowParameter().getOpenStyle().getShowType();
        // Opened as a new tab under the console, or with no main view, the detail opens in the
        // parent's "_submaintab_". It reuses one tab per table through the page cache. Under
        // "home_page", it opens as a main new tab; under any other main form, nothing is shown.
        if (showType == ShowType.NewTabPage) {
            IFormView mainView = formView.getMainView();
            String mainFormId = "";
            if (mainView != null) {
                String sourceId = formView.getMainView().getFormShowParameter().getFormId();
                mainFormId = sourceId;
            }
            if (formView.getMainView() == null || "pc_main_console".equals(mainFormId)) {
                // Example: parent page "P1" and table "t_a" give the cache key
                // "TableManagerListt_a" and the page id "P1t_a". A second click finds that cached
                // id and activates the existing tab.
                String pageIdKey = "TableManagerList" + info[0];
                String tablePageId = formView.getPageCache().get(pageIdKey);
                String parentPageId = formView.getFormShowParameter().getParentPageId();
                show.setParentPageId(parentPageId);
                show.getOpenStyle().setShowType(ShowType.NewTabPage);
                show.getOpenStyle().setTargetKey("_submaintab_");
                // A new tab is created when the id is not cached or the cached view no longer
                // exists. sendFormAction then pushes the queued action to the view that has to
                // render it.
                if (StringUtils.isBlank(tablePageId) || formView.getViewNoPlugin(tablePageId) == null) {
                    String pageId = parentPageId + info[0];
                    formView.getPageCache().put(pageIdKey, pageId);
                    show.setPageId(pageId);
                    IFormView parentView = formView.getView(parentPageId);
                    parentView.showForm(show);
                    formView.sendFormAction(parentView);
                } else {
                    IFormView tabView = formView.getView(tablePageId);
                    tabView.activate();
                    formView.sendFormAction(tabView);
                }
            } else if (formView.getMainView() != null && "home_page".equals(mainFormId)) {
                show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formView.showForm(show);
            }
        } else {
            // Any show type other than NewTabPage always opens the detail as a main new tab from
            // this view.
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(show);
        }
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

}
