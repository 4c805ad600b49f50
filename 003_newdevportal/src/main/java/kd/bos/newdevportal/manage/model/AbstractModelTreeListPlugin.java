/*
 * Backs a tree-and-list page of registered models: the tree holds clouds and apps, and the list
 * shows model rows narrowed by the selected node and by the filters a subclass supplies.
 * initializeTree builds the tree, and buildTreeListFilter turns the selected node into a bizappid
 * filter. The inner DataProvider merges those filters with getModelDataFilter, queries the raw
 * rows and passes them to convet2BindValue. That method batches the app, user and form lookups,
 * then builds rows of the type from createQueryDataType, with type labels matched through
 * getTemplateInfo. A package-data listener registered in initialize formats each dynamic text cell
 * from those rows.
 */
package kd.bos.newdevportal.manage.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 抽象的模型注册树插件
 *
 */
public abstract class AbstractModelTreeListPlugin extends StandardTreeListPlugin {

    /**
     * Resource project name passed to ResManager when loading the localized root label.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    @Override
    public void initializeTree(EventObject e) {
        TreeNode root = null;
        // Subclasses choose the tree source by overriding isRuntimeTree; the design-time branch
        // calls getSubsysTree with its extra boolean flags.
        if (isRuntimeTree()) {
            root = BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "app");
        } else {
            root = BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, false, false);
        }
        TreeView treeView = this.getControl("treeview");
        root.setText(ResManager.loadKDString("全部", "AbstractModelTreeListPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
        treeView.addNode(root);
        // The root must also be set on the tree model, because buildTreeListFilter looks up the
        // selected node from getTreeModel().getRoot().
        this.getTreeListView().getTreeModel().setRoot(root);
        this.getTreeListView().getTreeView().focusNode(root);
    }

    /**
     * try to loading runtime tree
     *
     * @return
     */
    protected boolean isRuntimeTree() {
        // Defaults to the runtime tree; a subclass returns false to load the tree through
        // getSubsysTree instead.
        return true;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swapping in DataProvider makes every page query and count add the subclass model filter,
        // and makes list rows the converted query rows.
        args.setListDataProvider(new DataProvider());
    }

    /**
     * 注册查询结果集模型
     *
     * @return
     */
    protected DynamicObjectType createQueryDataType() {
        // The property names here are the keys that the package-data consumer and the list columns
        // read. Subclasses may register more properties after calling super, as PageTreeListPlugin
        // does. Only id has a default, an empty string; every other value starts as null.
        DynamicObjectType type = new DynamicObjectType("queryplain");
        DynamicSimpleProperty pkprop = new DynamicSimpleProperty("id", String.class, "");
        pkprop.setPrimaryKey(true);
        type.registerSimpleProperty(pkprop);
        type.registerSimpleProperty(new DynamicSimpleProperty("num", String.class, null));
        type.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, null));
        type.registerSimpleProperty(new DynamicSimpleProperty("type", String.class, null));
        type.registerSimpleProperty(new DynamicSimpleProperty("srcnum", String.class, null));
        type.registerSimpleProperty(new DynamicSimpleProperty("unit", String.class, null));
        type.registerSimpleProperty(new DynamicSimpleProperty("app", String.class, null));
        type.registerSimpleProperty(new DynamicSimpleProperty("cloud", String.class, null));
        type.registerSimpleProperty(new DynamicSimpleProperty("modifier", String.class, null));
        type.registerSimpleProperty(new DynamicSimpleProperty("modifytime", Date.class, null));
        type.registerSimpleProperty(new DynamicSimpleProperty("modeltype", String.class, null));
        return type;
    }

    /**
     * 将数据集转换为查询结果集
     *
     * @param datasource
     * @return
     */
    private DynamicObjectCollection convet2BindValue(DynamicObjectCollection datasource) {
        // Works in two passes: the first collects every app, form and user id so each lookup runs
        // once as a batch, and the second builds one output row per source row.
        DynamicObjectType type = createQueryDataType();
        DynamicObjectCollection cols = new DynamicObjectCollection(type, null);
        Map<String, String> templateNames = getTemplateInfo();
        Set<String> appIds = new HashSet<>(10);
        Set<String> formIds = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        for (DynamicObject it : datasource) {
            String appId = it.getString("bizappid");
            String formId = it.getString("id");
            String modifierid = it.getString("modifierid");
            String masterid = it.getString("masterid");
            appIds.add(appId);
            formIds.add(formId);
            // The master id is collected as well, because srcnum is read from the master form
            // whenever masterid is set.
            formIds.add(masterid);
            // A blank modifier becomes 0 in the id set; a non-blank value that is not numeric
            // makes Long.parseLong throw NumberFormatException.
            userIds.add(StringUtils.isBlank(modifierid) ? 0 : Long.parseLong(modifierid));
        }
        Map<String, String> userMapping = loadUserNames(userIds);
        Map<String, DynamicObject> appMapping = loadAppInfo(appIds);
        Map<String, String[]> formMapping = loadFormInfo(formIds);
        for (DynamicObject it : datasource) {
            String pk = it.getString("id");
            DynamicObject object = new DynamicObject(type, pk);
            object.set("num", it.get("number"));
            object.set("name", it.get("name"));

            String inheritPath = it.getString("inheritpath");
            // inheritpath is a comma-separated id list, and the first token that is a key of
            // getTemplateInfo sets type. For "X,BillFormModel,Y", X is skipped and the label for
            // BillFormModel is used. When no token matches, type stays null.
            StringTokenizer tokens = new StringTokenizer(inheritPath, ",");
            while (tokens.hasMoreTokens()) {
                String srcId = tokens.nextToken();
                String typeNum = templateNames.get(srcId);
                if (typeNum != null) {
                    object.set("type", typeNum);
                    break;
                }
            }
            String appId = it.getString("bizappid");
            DynamicObject appInfo = appMapping.get(appId);
            // An app missing from the cache leaves both app and cloud null.
            if (appInfo != null) {
                object.set("app", appInfo.getString("name"));
                object.set("cloud", appInfo.getString("bizcloud.name"));
            }
            String userId = it.getString("modifierid");
            if (StringUtils.isNotBlank(userId)) {
                // userMapping is keyed by the string form of the user id, so the raw modifierid
                // string matches it directly.
                object.set("modifier", userMapping.get(userId));
            }
            String masterid = it.getString("masterid");
            // By this point element 1 of the form info holds the business unit name, which
            // loadFormInfo put in place of the unit id.
            String[] formInfo = formMapping.get(pk);

            if (formInfo != null) {
                object.set("unit", formInfo[1]);
            }
            // srcnum is the master form's number, or the form's own number when masterid is blank.
            // For example, with pk F1 and a blank masterid, srcnum is the fnumber of F1.
            String[] masterInfo = formMapping.get(StringUtils.isBlank(masterid) ? pk : masterid);
            if (masterInfo != null) {
                object.set("srcnum", masterInfo[0]);
            }
            object.set("modeltype", it.getString("modeltype"));
            object.set("modifytime", it.getDate("modifydate"));
            cols.add(object);
        }
        return cols;
    }

    /**
     * 加载表单信息
     *
     * @param formIds
     * @return formid==>formnum,bizunitname
     */
    private Map<String, String[]> loadFormInfo(Set<String> formIds) {
        // An empty id set returns an immutable empty map and runs no query.
        if (formIds.isEmpty()) {
            return Collections.emptyMap();
        }
        //查询表单及其所属应用、业务单元信息
        SqlBuilder builder = new SqlBuilder();
        // The left joins keep forms that have no business unit. Because the locale test sits in
        // the join condition and not in the where clause, a missing localized name does not drop
        // the form.
        builder.append(" select t1.fid, t1.fnumber,t4.fname,t2.fbizappid ,t2.fbizunitid from t_meta_formdesign t1 ").append(" left join t_meta_bizunitrelform t2 on t1.fid = t2.fformid ").append(" left join t_meta_bizunit t3 on t2.fbizunitid  = t3.fid ").append(" left join t_meta_bizunit_l t4 on t3.fid  = t4.fid ").append(" and ").appendIn("t4.flocaleid", RequestContext.get().getLang().toString()).append(" where ").appendIn("t1.fid", formIds.toArray());
        // Columns are read by position: 1 is fid, 2 is fnumber, 4 is fbizappid and 5 is
        // fbizunitid.
        Map<String, String[]> result = DB.query(DBRoute.meta, builder, rs -> {
            Map<String, String[]> map = new HashMap<>(16);
            List<String> apps = new ArrayList<>(10);
            Map<String, String> unitnames = new HashMap<>();
            while (rs.next()) {
                String formId = rs.getString(1);
                String formNum = rs.getString(2);
                String appid = rs.getString(4);
                String bizunitid = rs.getString(5);
                apps.add(appid);
                // Rows are keyed by form id, so when a form is related to several units, the last
                // row read wins.
                map.put(formId, new String[]{formNum, bizunitid});
            }
            // Unit names come from app menu metadata, where a menu id maps to its name. Blank app
            // ids are skipped, and any exception for an app is swallowed, so that app's units keep
            // no name.
            for (String appId : apps) {
                if (StringUtils.isBlank(appId))
                    continue;
                try {
                    List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appId);
                    for (AppMenuInfo menu : menus) {
                        unitnames.put(menu.getId(), menu.getName().toString());
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
            for (Map.Entry<String, String[]> it : map.entrySet()) {
                String unitId = it.getValue()[1];
                // Replaces the unit id in place with its menu name; the result is null when no
                // menu has that id.
                it.getValue()[1] = unitnames.get(unitId);
            }
            return map;
        });
        return result;
    }

    /**
     * 加载应用信息
     *
     * @param appids
     * @return id==>DynamicObject
     */
    private Map<String, DynamicObject> loadAppInfo(Set<String> appids) {
        if (appids.isEmpty()) {
            return Collections.emptyMap();
        }
        //id==>DynamicObject

        Map<String, DynamicObject> map = new HashMap<>(16);
        // Cache keys are converted to strings so they match the string app ids that
        // convet2BindValue looks up.
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id,name,number,bizcloud.id,bizcloud.name,bizcloud.number", new QFilter[]{new QFilter("id", "in", appids.toArray())});
        for (Map.Entry<Object, DynamicObject> it : datas.entrySet()) {
            map.put(it.getKey().toString(), it.getValue());
        }
        return map;
    }

    /**
     * 过滤当前页面显示的数据集
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        // A null node id is treated as the root node id "rootNode".
        String nodeId = e.getNodeId() == null ? "rootNode" : e.getNodeId().toString();

        // Searches the tree from the root down to depth 10; the node's data holds its kind, such
        // as "cloud", "app" or "root".
        TreeNode node = this.getTreeListView().getTreeModel().getRoot().getTreeNode(nodeId, 10);
        Object type = node.getData();
        if (StringUtils.equalsIgnoreCase("cloud", String.valueOf(type))) {
            // For a cloud node, the node id is used as the cloud id, and the filter keeps all apps
            // of that cloud. A cloud with no apps gives an empty in-list.
            DynamicObjectCollection cols = BizAppServiceHelp.getAllBizAppsByCloudID(nodeId);
            List<String> appIds = new ArrayList<>();
            for (DynamicObject col : cols) {
                appIds.add(col.getString("id"));
            }
            e.addQFilter(new QFilter("bizappid", "in", appIds.toArray()));
        } else if (StringUtils.equalsIgnoreCase("app", String.valueOf(type))) {
            // An app node widens to the app's whole family of apps that share the same master.
            e.addQFilter(new QFilter("bizappid", "in", getAppIdsBy(nodeId)));
        } else if (StringUtils.equalsIgnoreCase("root", String.valueOf(type))) {
            // Root nodes add no filter, so the list shows every row that the model filter allows;
            // any other node kind also adds none.
            return;
        }
    }

    /**
     * 查询该节点依赖的所有应用id集合
     *
     * @param appId
     * @return
     */
    private List<String> getAppIdsBy(String appId) {
        // Finds the app with this id. An app of type "0" is its own master; otherwise its masterid
        // is the master. The method then returns every app whose id or masterid equals that
        // master. For example, B with masterid A yields A together with every app mastered by A, B
        // included. An unknown id yields an empty list.
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        String masterId = allApps.stream().filter(obj -> StringUtils.equals(appId, obj.getString("id"))).findFirst().map(app -> {
            String tType = app.getString("type");
            if (StringUtils.equals("0", tType)) {
                return app.getString("id");
            }
            return app.getString("masterid");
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

    /**
     * 获取子类所支持模型的数据信息
     *
     * @return
     */
    protected abstract Map<String, String> getTemplateInfo();


    /**
     * The "refrsh" toolbar item runs the view's refresh operation, "close" closes the view, and
     * any other key is ignored.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "refrsh":
                getView().invokeOperation("refresh");
                break;
            case "close":
                getView().close();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl("billlistap");
        // Registering the toolbar here is what routes its clicks to itemClick.
        addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * 加载用户姓名
     *
     * @param userIds
     * @return
     */
    private Map<String, String> loadUserNames(Set<Long> userIds) {
        // An empty id set returns an immutable empty map and runs no query.
        if (userIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> map = new HashMap<>(16);
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", userIds.toArray())});
        for (Map.Entry<Object, DynamicObject> it : datas.entrySet()) {
            map.put(it.getKey().toString(), it.getValue().getString("name"));
        }
        return map;
    }

    /**
     * 获取模型数据的过滤条件
     */
    protected abstract List<QFilter> getModelDataFilter();

    /**
     * 自定义数据提供者
     */
    class DataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The builder's filters already carry the tree filter from buildTreeListFilter; the
            // subclass model filter is appended to them.
            QFilter[] filters = this.getQueryBuilder().getFilters();
            List<QFilter> newFilter = new ArrayList<>();
            newFilter.addAll(Arrays.asList(filters));
            newFilter.addAll(getModelDataFilter());
            // The merged filters are written back into the query builder.
            this.getQueryBuilder().setFilters(newFilter.toArray(new QFilter[newFilter.size()]));
            StringBuilder sb = new StringBuilder();
            // These are exactly the source fields that convet2BindValue reads.
            sb.append("id,number,name,inheritpath,parentid,bizappid,modifydate,modifierid,masterid,modeltype");
            String selectFields = sb.toString();
            ORM orm = ORM.create();
            // Paging comes from the query builder's start and limit. The DataSet is closed once
            // the rows have been converted.
            try (DataSet dataSet = orm.queryDataSet("xxx", this.getQueryBuilder().getEntityName(), selectFields, newFilter.toArray(new QFilter[newFilter.size()]), null, this.getQueryBuilder().getStart(), this.getQueryBuilder().getLimit())) {
                return convet2BindValue(orm.toPlainDynamicObjectCollection(dataSet));
            }
        }

        @Override
        public int getMaxReturnData() {
            // Reports 10000 as the maximum number of rows the list may return.
            return 10000;
        }

        @Override
        public int getRealCount() {
            // The count uses the same merged filters as getData, so the total matches the rows the
            // list shows.
            ORM orm = ORM.create();
            QFilter[] filter = this.getQueryBuilder().getFilters();
            List<QFilter> newFilter = new ArrayList<>();
            newFilter.addAll(Arrays.asList(filter));
            newFilter.addAll(getModelDataFilter());
            try (DataSet dataSet = orm.queryDataSet("xxx", this.getQueryBuilder().getEntityName(), "id", newFilter.toArray(new QFilter[newFilter.size()]))) {
                return dataSet.count("id", true);
            }
        }

        @Override
        public int getMaxCount() {
            // The maximum count is the real count, so this runs the count query.
            return getRealCount();
        }
    }

    /**
     * 格式化列表列的显示值
     *
     * @return
     */
    protected Consumer<PackageDataEvent> getPackageDataConsumer() {
        // Only dynamic text columns are formatted. modifytime is shown in the current user's time
        // format, and any other key copies the row value. A cell gets an empty string when the
        // property is absent or the date is null.
        return t -> {
            Object src = t.getSource();
            if (!(src instanceof DynamicTextColumnDesc)) {
                return;
            }
            long userId = RequestContext.get().getCurrUserId();
            AbstractColumnDesc dytextcol = (AbstractColumnDesc) src;
            Object fmtValue = "";
            switch (dytextcol.getKey()) {
                case "modifytime":
                    Date date = t.getRowData().getDate("modifytime");
                    if (date != null) {
                        fmtValue = TimeServiceHelper.formatUserTime(date, userId);
                    }
                    break;
                default:
                    // The property check avoids reading a column key that createQueryDataType
                    // never registered.
                    if (t.getRowData().getDataEntityType().getProperties().containsKey(dytextcol.getKey())) {
                        fmtValue = t.getRowData().get(dytextcol.getKey());
                    }
                    break;
            }
            t.setFormatValue(fmtValue);
        };
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        Consumer<PackageDataEvent> packageDataConsumer = getPackageDataConsumer();
        // The listener is attached in initialize, so every packaged list row passes through the
        // consumer that the subclass provides.
        billList.addPackageDataListener(packageDataConsumer);
    }
}
