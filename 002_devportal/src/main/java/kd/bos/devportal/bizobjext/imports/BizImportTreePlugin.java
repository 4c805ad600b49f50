/*
 * Tree-and-list picker for business-object forms that sends the chosen rows back to the form that
 * opened it. The custom parameter selectaction decides what the OK item returns. setFilter and
 * buildTreeListFilter both narrow the list with the model-type filter plus app-id filters. In
 * parent-viewing mode, the root node gathers the apps of the current app's cloud and then those of
 * the SYS and DEV clouds. getAppNodesByCloudId builds app nodes under cloud nodes from a
 * per-instance cache of apps grouped by cloud, with names taken from the metadata dictionary table
 * in the current language. Custom parameters can also re-root the tree, focus a node, and, for
 * bill form models, change the caption and hide the modeltype column.
 */
package kd.bos.devportal.bizobjext.imports;

import com.alibaba.fastjson.JSONArray;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.property.AbstractEntityTreePlugin;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.CollectionUtils;

public class BizImportTreePlugin extends AbstractEntityTreePlugin {
    /**
     * Custom show parameter that selects how the OK item returns data: FieldEdit, doOpenParent, or
     * absent.
     */
    private static final String SELECTACTION = "selectaction";
    /**
     * 字段编辑打开的引入界面标识
     */
    private static final String FIELD_EDIT = "FieldEdit";
    /**
     * 引入查看父表单列表标识
     */
    private static final String DO_OPEN_PARENT = "doOpenParent";
    /**
     * 应用id
     */
    private static final String BIZAPPID = "bizappid";
    /**
     * 云
     */
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String MODELTYPE = "modeltype";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /** 页面监听*/
    public void itemClick(ItemClickEvent evt) {
        // With no selectaction, the list's selected rows are returned; otherwise only the two
        // known actions react to the OK item.
        String type = (String)getView().getFormShowParameter().getCustomParam(SELECTACTION);
        if(type != null){
            // Field-edit mode hands the result to the inherited returnData.
            if ("btnok".equalsIgnoreCase(evt.getItemKey()) && type.equals(FIELD_EDIT)) {
                returnData();
            } else if("btnok".equalsIgnoreCase(evt.getItemKey()) && type.equals(DO_OPEN_PARENT)){
                // Parent-viewing mode returns the current selector rather than the list rows, then
                // closes.
                getView().returnDataToParent(getCurrentSelector());
                this.getView().close();
            }
        }else {
            // 获取单据表选中行数据
            BillList billList = this.getView().getControl("billlistap");
            // 判断是否已经选中一条
            if (billList.getSelectedRows().size() == 0) {
                // With nothing selected, the form stays open and only a tip is shown.
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BizImportTreePlugin_0", "bos-devportal-plugin"));
            } else {
                // 走父页面的返回方法
                getView().returnDataToParent(billList.getSelectedRows());
                this.getView().close();
            }

        }

    }

    /**
     * Every Button click is handled here and then cancelled, whether or not rows are selected, so
     * the default button handling never runs; clicks from other controls go to the base class.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // 获取单据表选中行数据
        BillList billList = this.getView().getControl("billlistap");
        if (evt.getSource() instanceof Button) {
            // 判断是否已经选中一条
            if (billList.getSelectedRows().size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BizImportTreePlugin_0", "bos-devportal-plugin"));
            } else {
                // 走父页面的返回方法
                getView().returnDataToParent(billList.getSelectedRows());
                this.getView().close();
            }
            // Cancelled even after a successful return, so nothing runs after the view closes.
            evt.setCancel(true);
        } else {
            super.beforeClick(evt);
        }
    }

    /** 过滤*/
    public void setFilter(SetFilterEvent e) {
        // The model-type filter is the base; each filter from addModelFilter is ANDed onto it.
        QFilter typeFilter = filter();
        Boolean ismodel = (Boolean) getView().getFormShowParameter().getCustomParam("ismodel");
        Map<String,Boolean> businessControlConfig = (Map<String,Boolean>) getView().getFormShowParameter().getCustomParam("businesscontrol");
        List<QFilter> list ;
        // A missing ismodel parameter is treated as false.
        if(ismodel != null){
            list = addModelFilter(ismodel,businessControlConfig);
        }else {
            list = addModelFilter(false,businessControlConfig);
        }
        for (QFilter qFilter : list) {
            typeFilter.and(qFilter);
        }

        List<QFilter> templist = new ArrayList<>();
        templist.add(typeFilter);
        List<QFilter> filters = e.getQFilters();

        // The combined filter is appended to the filters already on the event, so existing
        // conditions are kept.
        filters.addAll(templist);
        e.setCustomQFilters(filters);
    }

    /**
     * 按模型类型过滤
     */
    @SuppressWarnings("unchecked")
    protected QFilter filter() {
        // The values of the "in" list come from getModelFilterContent.
        return new QFilter(MODELTYPE, "in", getModelFilterContent());
    }

    /**
     * 左侧树监听，查看父表单时按当前应用所在云及SYS、DEV云的应用过滤
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent nodeEvent) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Only doOpenParent mode is customized; every other mode uses the inherited tree
        // filtering.
        if (!DO_OPEN_PARENT.equals(showParameter.getCustomParam(SELECTACTION))) {
            super.buildTreeListFilter(nodeEvent);
            return;
        }
        String nodeId = nodeEvent.getNodeId().toString();
        String thisAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        String pagetype = (String) this.getView().getFormShowParameter().getCustomParam("pagetype");
        // On an extend page, the list is limited to the referenced app, and the event is marked
        // cancelled after the filter is added.
        if(pagetype != null && "extend".equals(pagetype)){
            String refappId = (String) this.getView().getFormShowParameter().getCustomParam("refappid");
            QFilter filters = new QFilter(BIZAPPID, "in", refappId);
            filters.and(filter());
            nodeEvent.addQFilter(filters);
            nodeEvent.setCancel(true);
            return;
        }
        // 判断是否在根内容区点击。
        if (nodeId.equals("-1") && StringUtils.isNotEmpty(thisAppId)) {
            // 初始化根及内容
            ORM orm = ORM.create();
            // Cloud numbers whose apps are offered after the current app's cloud.
            JSONArray clouds = new JSONArray();
            clouds.add("SYS");
            clouds.add("DEV");
            QFilter filter = new QFilter("number","in",clouds);
            // id is the first selected column, so row.getString(0) below reads the cloud id.
            DataSet dataset = orm.queryDataSet(BOS_DEVPORTAL_BIZCLOUD, BOS_DEVPORTAL_BIZCLOUD, "id,number", new QFilter[] {filter});
            try {
                // 先加载当前应用
                JSONArray apps = new JSONArray();
                // Apps of the current app's cloud are added first. If that cloud is SYS or DEV,
                // its ids appear twice, which the "in" filter tolerates.
                if(StringUtils.isNotEmpty(thisAppId)){
                    DynamicObject doj = BizCloudServiceHelp.getBizCloudByAppID(thisAppId);
                    String thisCloudId = doj.getString("id");
                    apps.addAll(getUnitIdsByCloudId(thisCloudId));
                }
                // 在按顺序添加其他的
                List<String> tempList = new ArrayList<>();
                // Cloud ids are copied out of the DataSet first, then each one's app ids are added
                // in row order.
                for (Row row : dataset) {
                    tempList.add(row.getString(0));
                }
                for (String cloudId : tempList) {
                    apps.addAll(getUnitIdsByCloudId(cloudId));
                }
                // 在与 app过滤
                QFilter filters = new QFilter(BIZAPPID, "in", apps);
                filters.and(filter());
                nodeEvent.addQFilter(filters);
                nodeEvent.setCancel(true);
            } finally {
                // The DataSet is closed in finally, so it is released even if a cloud or app
                // lookup throws.
                if (dataset != null) {
                    dataset.close();
                }
            }
        }else {
            // Non-root nodes, or a root without a current app id, fall back to the default filter.
            super.buildTreeListFilter(nodeEvent);
        }
    }


    /**
     * Apps grouped by cloud id, filled on first use and kept for the life of this plugin instance.
     * If the load returns no apps, the map stays empty and the next call loads again.
     */
    private Map<String, List<DynamicObject>> cloudAppInfos = new HashMap<>(10);

    /**
     * On the first call, all apps passing both blacklist filters are loaded from cache and
     * bucketed by bizcloud.id.
     */
    private List<DynamicObject> getAllBizAppsByCloudId(String cloudId) {
        if (cloudAppInfos.isEmpty()) {
            QFilter[] filters = RunModeServiceHelper.getAppIdBlacklistFilters(null, "id");
            filters = appendAppIdQFilter(filters, "id");
            Map<Object, DynamicObject> mapObject = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                    "id,number,name,description,sequence,image,masterid,type,parentid,inheritpath,bizcloud,deploystatus,visible", filters);
            Collection<DynamicObject> allBizapps = mapObject.values();
            for (DynamicObject app : allBizapps) {
                String bizcloudId = app.getString("bizcloud.id");
                if (cloudAppInfos.get(bizcloudId) == null) {
                    cloudAppInfos.put(bizcloudId, new ArrayList<>(10));
                }
                cloudAppInfos.get(bizcloudId).add(app);
            }
        }
        // An unknown cloud gets a new empty list that is not stored in the map.
        return cloudAppInfos.getOrDefault(cloudId, new ArrayList<>(3));
    }

    /**
     * Adds "fieldName not in blacklist" only when the product app blacklist is non-empty;
     * otherwise the input array, possibly null, is returned unchanged. Example: filters [f1] with
     * blacklist [a, b] gives [f1, id not in (a, b)].
     */
    private QFilter[] appendAppIdQFilter(QFilter[] appIdFilter, String fieldName) {
        ProductSettingService productService = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        List<String> appids = productService.getAppIdBlackList();
        if (!appids.isEmpty()) {
            List<QFilter> list = new ArrayList<>();
            if (appIdFilter != null) {
                list.addAll(Arrays.asList(appIdFilter));
            }
            list.add(new QFilter(fieldName, "not in", appids.toArray()));
            return list.toArray(new QFilter[list.size()]);
        }
        return appIdFilter;
    }


    /**
     * 获取根节点的应用子节点
     */
    protected List<TreeNode> getAppNodesByCloudId(List<String> cloudIds) {
        // On extend pages, each cloud id gets one node for the referenced app, named from its
        // cached metadata.
        List<TreeNode> appNodes = new ArrayList<>();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String pageType = (String)formShowParameter.getCustomParam("pagetype");
        if(pageType != null && "extend".equals(pageType)){
            String refAppId = (String) formShowParameter.getCustomParam("refappid");
            AppMetadata refAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(refAppId, true);
            String refAppName = refAppMeta.getName().toString();
            for (String cloudId : cloudIds) {
                TreeNode node = new TreeNode(cloudId, refAppId, refAppName);
                appNodes.add(node);
            }
        }else {
            // Ids of all business apps are collected so their localized names can be read in one
            // query.
            List<String> appIds = new ArrayList<>(10);
            DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
            for (DynamicObject app : allBizApps) {
                appIds.add(app.getString("id"));
            }
            Map<String, Map<String, Object>> dictionaries = this.getDictionaries(appIds);
            for (String cloudId : cloudIds) {
                List<DynamicObject> dynamicObjects = getAllBizAppsByCloudId(cloudId);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // 加文本名称
                    String name = ((OrmLocaleValue) dynamicObject.get("name")).toString();
                    String type = dynamicObject.getString("type");
                    // Only apps of type "0" become nodes.
                    if ("0".equals(type)) {
                        TreeNode node = new TreeNode();
                        String nodeId = dynamicObject.getString("id");
                        // Falls back to the ORM name when the dictionary has no row for this app
                        // id.
                        for (Map.Entry<String, Map<String, Object>> map : dictionaries.entrySet()) {
                            if(nodeId.equals(map.getKey())){
                                name = (String)map.getValue().get("name");
                            }
                        }
                        node.setId(nodeId);
                        node.setText(name);
                        node.setParentid(cloudId);
                        appNodes.add(node);
                    }
                }
            }
        }

        return appNodes;
    }


    /**
     * 字典表 查询名称 与 描述
     */
    private Map<String, Map<String,Object>> getDictionaries(List<String> appIds) {
        // The current language is formatted into the SQL. Because the flocaleid condition is in
        // the WHERE clause, only apps with a row in that language are returned. Example: ids [1,
        // 2] give "b.fid in ('1','2')". An empty id list formats as "in (null)", which matches no
        // row.
        String sql = "select b.fid, d.fname, d.fdescription from t_meta_bizapp b left join t_meta_appruntime_l d on b.fnumber = d.fappid where b.fid in (%s) and d.flocaleid = '%s'";
        sql = String.format(sql, changeSetToSqlStr(appIds),Lang.get().toString());
        return DB.query(DBRoute.meta, sql, new ResultSetHandler<Map<String, Map<String,Object>>>() {
            @Override
            public Map<String, Map<String,Object>> handle(ResultSet resultSet) throws Exception {
                Map<String, Map<String,Object>> rs = new HashMap<>(16);
                // Maps fid to its name and description; a later row with the same fid overwrites
                // the earlier one.
                while (resultSet.next()) {
                    Map<String,Object> map = new HashMap<>(16);
                    String id = resultSet.getString(1);
                    map.put("name",resultSet.getString(2));
                    map.put("description",resultSet.getString(3));
                    rs.put(id, map);
                }
                return rs;
            }
        });
    }
    /**
     * Joins values into a comma-separated list of single-quoted items, skipping null and empty
     * ones and using the value of Map.Entry items. Example: ["a", null, "", "b"] gives "'a','b'".
     * Returns null when nothing was added.
     */
    private static String changeSetToSqlStr(List<String> set) {
        if (set == null || set.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object item : set) {
            if (item == null) {
                continue;
            }
            String val = null;
            if (item instanceof String){
                val =  item.toString();
            } else if (item instanceof Map.Entry) {
                Object tVal = ((Map.Entry)item).getValue();
                val = tVal == null ? null : tVal.toString();
            }
            if (StringUtils.isNotEmpty(val)) {
                sb.append('\'').append(val).append("',");
            }
        }
        String str = sb.toString();
        if (str.length() > 0) {
            // Drops the trailing comma left by the loop.
            return str.substring(0, str.length() - 1);
        }
        return null;
    }

    protected QFilter getModelFilter(String nodeId) {
        QFilter qFilter = null;
        ORM orm = ORM.create();
        // The cloud check runs before the root test, so it is queried for the root node too.
        boolean isCloud = orm.exists(BOS_DEVPORTAL_BIZCLOUD, nodeId);
        // Root shows every row with an entity id, a cloud node shows its apps, and any other node
        // is treated as an app id.
        if (nodeId.equals("-1")) {
            // 根节点
            qFilter = new QFilter("entityid", "is not null", "");
        } else if (isCloud) {
            // 云节点
            JSONArray units = getUnitIdsByCloudId(nodeId);
            qFilter = new QFilter(BIZAPPID, "in", units);
        } else {
            // 获取应用
            JSONArray units = geUnitIdsByAppId(nodeId);
            qFilter = new QFilter(BIZAPPID, "in", units);
        }
        return qFilter;
    }

    /**
     * 获取当前应用 和 子项目应用
     */
    private JSONArray geUnitIdsByAppId(String appId) {
        // Returns the app ids in the app's cloud whose masterid equals appId, followed by appId
        // itself. Example: app A in cloud C, where B has masterid A and D has masterid X, gives
        // [B, A].
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp",
                "id, bizcloud");
        DynamicObject bizcloud = app.getDynamicObject("bizcloud");
        String cloudId = bizcloud.getString("id");
        DynamicObjectCollection appList = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
        JSONArray appIds = new JSONArray();
        for (DynamicObject obj : appList) {
            String bizAppId = obj.getString("id");
            String tMasterId = obj.getString("masterid");
            if (StringUtils.equals(appId, tMasterId)) {
                appIds.add(bizAppId);
            }
        }
        appIds.add(appId);
        return appIds;
    }

    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        // treeRootNodeId re-roots the tree at that node, searched to depth 10. If the node is not
        // found, the default tree stays.
        String treeNodeId = (String) this.getView().getFormShowParameter().getCustomParam("treeRootNodeId");
        if (StringUtils.isNotBlank(treeNodeId)) {
            TreeNode node = this.getTreeModel().getRoot().getTreeNode(treeNodeId, 10);
            if (node != null) {
                // Clearing parentid makes the node a top-level root; it is opened and made
                // current.
                node.setParentid("");
                node.setIsOpened(true);
                this.getTreeListView().getTreeModel().setRoot(node);
                getTreeModel().setCurrentNodeId(node.getId());
            }
        }
    }

    public void afterCreateNewData(EventObject e) {
        // currentNodeId, when found within depth 10, becomes the current node and gets focus.
        String currentNodeId = (String) this.getView().getFormShowParameter().getCustomParam("currentNodeId");
        if (StringUtils.isNotBlank(currentNodeId)) {
            TreeNode node = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 10);
            if (node != null) {
                this.getTreeModel().setCurrentNodeId(currentNodeId);
                this.getTreeListView().getTreeView().focusNode(node);
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // 如果是单据模型修改页面标题为“单据列表”
        if (isBillFormModel(args.getFormShowParameter())) {
            FormShowParameter form = (FormShowParameter)args.getSource();
            form.setCaption(ResManager.loadKDString("单据列表", "BizImportTreePlugin_1", "bos-devportal-plugin"));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 如果是单据模型隐藏模型列列
        if (isBillFormModel(this.getView().getFormShowParameter())) {
            List<IListColumn> columns = args.getListColumns();
            if (CollectionUtils.isEmpty(columns)) {
                return;
            }

            // Removes only the first ListColumn keyed modeltype and returns at once.
            for (Iterator it = columns.iterator(); it.hasNext();) {
                IListColumn listColumn = (IListColumn)it.next();
                if (StringUtils.equals("modeltype", listColumn.getListFieldKey())
                    && listColumn instanceof ListColumn) {

                    it.remove();
                    return;
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Only delegates to the base class.
        super.beforeCreateListDataProvider(args);
    }

    /**
     * 判断当前单据模型 是否为单据
     */
    private boolean isBillFormModel(FormShowParameter showParameter) {
        // True only when the modeltype custom parameter equals "BillFormModel".
        if (showParameter != null && showParameter.getCustomParam("modeltype") != null) {
            String modeltype = (String) showParameter.getCustomParam("modeltype");
            if (StringUtils.isNotEmpty(modeltype) && StringUtils.equals("BillFormModel", modeltype)) {
                return true;
            }
        }
        return false;
    }
}
