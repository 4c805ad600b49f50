/*
 * A field picker dialog. The user picks a business cloud from a combo box, which rebuilds a tree
 * of clouds and apps. Clicking a cloud, app or entity node fills a grid with that scope's entity
 * fields, filtered by search text, by the "fieldtype" custom parameter and by fields already
 * listed in t_meta_fieldsentry. Row clicks add "row|number|entity" items to a selected list that
 * is copied as JSON into the page cache, and the remove listeners keep the grid selection and that
 * cache in step. On OK the cached items become maps of field number and entity, which are returned
 * to the parent view.
 */
package kd.bos.newdevportal.fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * The plugin listens for tree node clicks and for lazy child queries. existFields is instance
 * state that getFieldsList rebuilds on every grid load and that filter reads.
 */
public class FieldsSelectF7Plugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener {

    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String PREFIX_APP = "app_";
    private static final String PREFIX_CLOUD = "cloud_";
    /**
     * Holds "fieldkey|entityid" keys. initExistFields clears and refills it before every grid
     * load.
     */
    private Set<String> existFields = new HashSet<>(16);

    @Override
    public void registerListener(EventObject e) {
        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);

        EntryGrid grid = this.getControl("entryentity");
        F7SelectedList f7selectedlistap = this.getControl("f7selectedlistap");
        // Remove-all empties both the grid selection and the whole cache entry, so the OK button
        // then finds nothing selected.
        f7selectedlistap.addF7SelectedListRemoveAllListener(evt -> {
            grid.selectRows(new int[0], -1);
            clearSelectCache();
        });
        f7selectedlistap.addF7SelectedListRemoveListener(evt -> {
            int[] selectRows = grid.getSelectRows();
            String key = (String) evt.getParam();
            // The parameter is the "row|number|entity" key built in the row-click listener, so
            // values[0] is the grid row the field was picked from.
            String[] values = key.split("\\|");
            int removeRowIndex = Integer.parseInt(values[0]);

            int rowCount = this.getModel().getEntryRowCount("entryentity");
            // The row index may be stale, because a tree click or a search reloads the grid. The
            // row is therefore checked against the current row count, field number and entity
            // before its selection is dropped.
            if (removeRowIndex < rowCount) {
                String entityId = (String) this.getModel().getValue("entity_id", removeRowIndex);
                String fieldnumber = (String) this.getModel().getValue("fieldnumber", removeRowIndex);
                if (values[2].equals(entityId) && values[1].equals(fieldnumber)) {
                    for (int i = 0; i < selectRows.length; i++) {
                        if (selectRows[i] == removeRowIndex) {
                            // Drops the row by overwriting it with the last element and
                            // truncating, so the order can change. For example, selection [2,5,7]
                            // with 5 removed becomes [2,7,7] and then [2,7].
                            selectRows[i] = selectRows[selectRows.length - 1];
                            grid.selectRows(Arrays.copyOf(selectRows, selectRows.length - 1), -1);
                            break;
                        }
                    }
                }
            }
            // The cache entry is removed even when the grid row no longer matches, because the
            // selected item lives in the cache independently of the grid.
            removeSelectCache((String) evt.getParam());
        });

        grid.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(RowClickEvent evt) {
                IDataModel model = FieldsSelectF7Plugin.this.getModel();
                int[] selectRows = grid.getSelectRows();
                List<ValueTextItem> list = new ArrayList<>(16);
                // Sends every currently selected row, not only the clicked one. addSelectCache
                // skips keys that are already cached, so reselecting a row does not duplicate it.
                for (int selectRow : selectRows) {
                    // row|number|entity
                    String key = selectRow + "|" + model.getValue("fieldnumber", selectRow) + "|" + model.getValue(
                        "entity_id", selectRow);
                    list.add(new ValueTextItem(key,
                        model.getValue("fieldnumber", selectRow) + " " + model.getValue("fieldname", selectRow)));
                }
                // addSelectCache returns the whole merged cache, not only the new items, and that
                // full list is what goes to addItems.
                list = FieldsSelectF7Plugin.this.addSelectCache(list);
                f7selectedlistap.addItems(list);
            }

        });

        this.addClickListeners("btnok");

        Search search = this.getControl("searchap");
        search.addEnterListener(evt -> {
            // A blank search reloads the focused node with no text filter. A non-blank search
            // always covers the whole selected cloud, through a "cloud_" id that refreshGrid
            // expands to all of the cloud's apps.
            if (StringUtils.isBlank(evt.getText())) {
                String focusNodeId = treeView.getTreeState().getFocusNodeId();
                if (StringUtils.isNotBlank(focusNodeId)) {
                    this.refreshGrid(focusNodeId, "");
                }
            } else {
                String bizcloud = (String) this.getModel().getValue("bizcloud");
                if (StringUtils.isBlank(bizcloud)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择业务云。", "FieldsSelectF7Plugin_2",
                            FieldsSelectF7Plugin.BOS_DEVPORTAL_NEW_PLUGIN));
                    return;
                }
                this.refreshGrid(PREFIX_CLOUD + bizcloud, evt.getText());
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ComboEdit bizcloudList = this.getControl("bizcloud");
        // Loads the runtime tree down to cloud level. Its children become the combo items, with
        // the node id as each item's value.
        TreeNode cloudNode = this.getRuntimeSubsysTree(null, null, null, "cloud");
        List<ComboItem> itemList = new ArrayList<>(10);
        for (TreeNode child : cloudNode.getChildren()) {
            itemList.add(new ComboItem(new LocaleString(child.getText()), child.getId()));
        }
        bizcloudList.setComboItems(itemList);
        // With at least one cloud, the first one is preselected and the tree is built for it. With
        // none, the tree and grid stay empty.
        if (!itemList.isEmpty()) {
            this.getModel().setValue("bizcloud", itemList.get(0).getValue());
            this.getView().updateView("bizcloud");
            this.initTree();
        }
    }

    private void clearSelectCache() {
        // The same key is built in getSelectCache and addSelectCache, so all three methods share a
        // single cache slot.
        String key = F7SelectedList.class.getName() + "_selected";
        this.getPageCache().remove(key);
    }

    /**
     * Rebuilds the cache by reading it, filtering out the key, dropping the entry and re-adding
     * what remains. If nothing remains, no entry is left and getSelectCache returns an empty list.
     */
    private void removeSelectCache(String row) {
        List<ValueTextItem> list = this.getSelectCache();
        list.removeIf(o -> o.getValue().equals(row));
        this.clearSelectCache();
        if (!list.isEmpty()) {
            this.addSelectCache(list);
        }
    }

    /**
     * Merges by value key: cached items keep their order and new keys are appended in input order.
     * The result is written back as JSON and returned.
     */
    private List<ValueTextItem> addSelectCache(List<ValueTextItem> list) {
        String key = F7SelectedList.class.getName() + "_selected";
        List<ValueTextItem> listCache = this.getSelectCache();
        Set<String> set = new HashSet<>(listCache.size());
        listCache.forEach(o -> set.add(o.getValue()));
        for (ValueTextItem valueTextItem : list) {
            if (!set.contains(valueTextItem.getValue())) {
                listCache.add(valueTextItem);
            }
        }
        this.getPageCache().put(key, SerializationUtils.toJsonString(listCache));
        return listCache;
    }

    private List<ValueTextItem> getSelectCache() {
        String key = F7SelectedList.class.getName() + "_selected";
        String cache = this.getPageCache().get(key);
        List<ValueTextItem> list = new ArrayList<>();
        if (StringUtils.isNotBlank(cache)) {
            // The JSON comes back as a list of maps, so each item is rebuilt from its "value" and
            // "text" entries. A missing or blank entry yields an empty list.
            List<?> listCache = SerializationUtils.fromJsonString(cache, List.class);
            for (Object o : listCache) {
                Map<String, String> map = (Map<String, String>) o;
                list.add(new ValueTextItem(map.get("value"), map.get("text")));
            }
        }
        return list;
    }

    @Override
    public void treeNodeClick(final TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        this.refreshGrid(nodeId, "");
    }

    /**
     * nodeId is either "cloud_<id>", "app_<id>" or an entity number, since entity nodes use their
     * number as id. The grid is cleared first, so both early returns leave it empty.
     */
    private void refreshGrid(final String nodeId, final String searchText) {
        this.getModel().deleteEntryData("entryentity");
        String[] entityNumber;
        if (nodeId.startsWith(PREFIX_APP) || nodeId.startsWith(PREFIX_CLOUD)) {
            List<EntityModel> entityList = this.getEntityList(nodeId);
            if (entityList.isEmpty()) {
                return;
            }
            entityNumber = new String[entityList.size()];
            int i = 0;
            for (EntityModel entityModel : entityList) {
                entityNumber[i] = entityModel.number;
                i++;
            }
        } else {
            // Any id without a prefix is treated as a single entity number.
            entityNumber = new String[] {nodeId,};
        }
        List<FieldModel> fieldsList = this.getFieldsList(entityNumber, searchText);
        if (fieldsList.isEmpty()) {
            return;
        }
        this.getModel().beginInit();
        // Creates all rows in one batch sized to the field list, so index i lines up with the loop
        // below.
        this.getModel().batchCreateNewEntryRow("entryentity", fieldsList.size());
        int i = 0;
        for (FieldModel fieldModel : fieldsList) {
            this.getModel().setValue("fieldname", fieldModel.name, i);
            this.getModel().setValue("fieldnumber", fieldModel.number, i);
            this.getModel().setItemValueByNumber("entity", fieldModel.entityNumber, i);
            // Entity is set by number and app by id. bizAppId stays null for fields whose entity
            // had no bos_entityobject match in getFieldsList.
            this.getModel().setItemValueByID("bizapp", fieldModel.bizAppId, i);
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Only the first cloud node from getCloudNodes is shown, opened as the root. Its first app
     * gets focus and loads the grid.
     */
    private void initTree() {
        TreeView treeView = this.getControl("treeviewap");
        treeView.deleteAllNodes();
        List<TreeNode> cloudNodes = this.getCloudNodes();
        if (!cloudNodes.isEmpty()) {
            TreeNode rootNode = cloudNodes.get(0);
            rootNode.setIsOpened(true);
            rootNode.setParentid("");
            treeView.addNode(rootNode);
            if (rootNode.getChildren() != null && !rootNode.getChildren().isEmpty()) {
                TreeNode firstChild = rootNode.getChildren().get(0);
                treeView.focusNode(firstChild);
                this.refreshGrid(firstChild.getId(), "");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("bizcloud".equals(e.getProperty().getName())) {
            try {
                // The loading mask is hidden in finally, so it is removed even if initTree throws.
                this.getView().showLoading(new LocaleString(""));
                this.initTree();
            } finally {
                this.getView().hideLoading();
            }

        }
    }

    protected TreeNode getRuntimeSubsysTree(final String[] bizCloudIds, final String[] bizAppIds,
        final String industryId, final String leafType) {
        return (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(bizCloudIds, bizAppIds, industryId, leafType);
    }

    /**
     * Rewrites node ids with "cloud_" and "app_" prefixes so the later handlers can tell the
     * levels apart. Clouds with no child list are removed. Apps get an empty child list, and their
     * entities are added later by queryTreeNodeChildren.
     */
    private List<TreeNode> getCloudNodes() {
        String bizCloudId = (String) this.getModel().getValue("bizcloud");
        if (StringUtils.isBlank(bizCloudId)) {
            return new ArrayList<>(0);
        }
        final TreeNode root = this.getRuntimeSubsysTree(new String[] { bizCloudId,}, null, null, "app");
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }
        if (clouds == null) {
            return new ArrayList<>(0);
        }
        Iterator<TreeNode> cloudIterator = clouds.iterator();
        while (cloudIterator.hasNext()) {
            TreeNode cloud = cloudIterator.next();
            // For example, cloud id "abc" becomes "cloud_abc", and each app's parent id is pointed
            // at that new id.
            final String cloudNodeId = PREFIX_CLOUD + cloud.getId();
            cloud.setId(cloudNodeId);
            cloud.setData("cloud");
            List<TreeNode> apps = cloud.getChildren();
            if (apps == null) {
                cloudIterator.remove();
                continue;
            }

            for (TreeNode app : apps) {
                final String appNodeId = PREFIX_APP + app.getId();
                app.setId(appNodeId);
                app.setParentid(cloudNodeId);
                app.setData("app");
                app.setChildren(new ArrayList<>(0));
            }
        }
        return clouds;
    }

    @Override
    public void queryTreeNodeChildren(final TreeNodeEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        final String nodeId = (String) evt.getNodeId();

        if (nodeId.startsWith(PREFIX_APP)) {
            List<EntityModel> entityList = this.getEntityList(nodeId);
            List<TreeNode> nodeList = new ArrayList<>(entityList.size());
            if (entityList.isEmpty()) {
                // An app with no entities gets a single "无" placeholder node with id nodeId + ".1"
                // and null children.
                final TreeNode treeNode = new TreeNode(nodeId, nodeId + ".1",
                    ResManager.loadKDString("无", "FieldsSelectF7Plugin_3", FieldsSelectF7Plugin.BOS_DEVPORTAL_NEW_PLUGIN));
                treeNode.setChildren(null);
                nodeList.add(treeNode);
            } else {
                entityList.forEach(o -> nodeList.add(new TreeNode(nodeId, o.number, o.name)));
            }
            treeView.addNodes(nodeList);
        }
    }

    /**
     * Returns the ids of apps whose FMasterId is the given app and whose FType is "2", with the
     * given app id appended last. So the list always holds at least one id.
     */
    private List<Object> loadAppIds(final String appId) {
        final String sql = "SELECT FID FROM t_meta_bizapp WHERE FMasterId = ? AND FType = ? ";
        final SqlParameter[] param = new SqlParameter[2];
        // Type code 12 is java.sql.Types.VARCHAR.
        param[0] = new SqlParameter(":FMasterId", 12, appId);
        param[1] = new SqlParameter(":FType", 12, "2");

        ResultSetHandler<List<Object>> action = rs -> {
            List<Object> tempIdList = new ArrayList<>(10);
            while (rs.next()) {
                tempIdList.add(rs.getString("FID"));
            }
            return tempIdList;
        };
        List<Object> appIds = DB.query(DBRoute.meta, sql, param, action);
        appIds.add(appId);
        return appIds;
    }

    /**
     * Selects apps in the cloud with FDeployStatus '2' and fvisible '1'. A blank cloudId drops the
     * cloud condition, so apps from every cloud are returned.
     */
    private List<Object> loadAppIdsByCloudId(String cloudId) {
        final SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT B.FID FROM t_meta_bizcloud A INNER JOIN t_meta_bizapp B ON A.FID = B.FBIZCLOUDID ")
            .append(" WHERE  b.FDeployStatus ='2' and b.fvisible = '1' ");
        if (StringUtils.isNotBlank(cloudId)) {
            sql.append(" and A.FID = ? ", cloudId);
        }
        ResultSetHandler<List<Object>> action = rs -> {
            List<Object> tempIdList = new ArrayList<>(10);
            while (rs.next()) {
                tempIdList.add(rs.getString("FID"));
            }
            return tempIdList;
        };
        return DB.query(DBRoute.meta, sql, action);
    }

    protected Map<Object, DynamicObject> loadFromCache(final String entityName, final String selectProperties,
        final QFilter[] filters) {
        return BusinessDataReader.loadFromCache(entityName, selectProperties, filters);
    }

    private List<EntityModel> getEntityList(final String nodeId) {

        List<Object> appIds;
        if (nodeId.startsWith(PREFIX_CLOUD)) {
            // substringAfter splits at the first "_" only, so "cloud_abc" gives "abc" and
            // "app_x_y" gives "x_y".
            String cloudId = StringUtils.substringAfter(nodeId, "_");
            appIds = this.loadAppIdsByCloudId(cloudId);
        } else if (nodeId.startsWith(PREFIX_APP)) {
            String appId = StringUtils.substringAfter(nodeId, "_");
            appIds = this.loadAppIds(appId);
        } else {
            appIds = new ArrayList<>(0);
        }
        // An id with neither prefix, or an app or cloud with no ids found, returns an empty list
        // before any entity lookup.
        if (appIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        final QFilter qFilter = new QFilter("bizappid", "in", appIds);
        // Only entities with model type BillFormModel or BaseFormModel are listed.
        QFilter qFilterModelType = new QFilter("modeltype", "in", new Object[] {"BillFormModel", "BaseFormModel"});
        final QFilter[] qFilters = { qFilter, qFilterModelType };
        Map<Object, DynamicObject> data =
            this.loadFromCache("bos_entityobject", "number,name,bizappid,dentityid", qFilters);
        List<EntityModel> list = new ArrayList<>(data.size());
        data.forEach((k, v) -> list.add(new EntityModel(v)));
        return list;
    }

    /**
     * Keys are built as ffieldkey|fentityid. filter builds its lookup key from the property name
     * and dataEntityType.getName(), so fentityid is compared against entity names.
     */
    private void initExistFields(String[] entityNumbers) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select ffieldkey,fentityid from t_meta_fieldsentry");
        sql.appendIn(" where fentityid ", entityNumbers);
        existFields.clear();

        DB.query(DBRoute.meta, sql, rs -> {
            while (rs.next()) {
                existFields.add(rs.getString("ffieldkey") + "|" + rs.getString("fentityid"));
            }
            return null;
        });
    }

    /**
     * Checks run in order: text match first, then the field type check, then the exclusion of
     * fields already recorded. The name matches as a substring, while the display name is tested
     * with containsValue. A blank search text passes the text check.
     */
    private boolean filter(IDataEntityProperty property, String searchText, String entityNumber) {
        boolean result = StringUtils.isBlank(searchText)
            || property.getName().contains(searchText)
            || (property.getDisplayName() != null && property.getDisplayName().containsValue(searchText));
        if (result) {
            // A blank or missing "fieldtype" parameter lets every field type through; see
            // FieldsUtil.matchFieldType.
            String fieldType = (String) this.getView().getFormShowParameter().getCustomParam("fieldtype");
            result = FieldsUtil.matchFieldType(property, fieldType);
        }
        if (result) {
            result = !existFields.contains(property.getName() + "|" + entityNumber);
        }

        return result;
    }

    // 收集实体中符合条件的字段，并补充字段所属应用
    private List<FieldModel> getFieldsList(final String[] entityNumbers, final String searchText) {
        // Must run before the loop, because filter reads existFields for these same entities.
        initExistFields(entityNumbers);

        List<FieldModel> list = new ArrayList<>(16);
        for (String entityNumber : entityNumbers) {
            try {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                allFields.forEach((k, v) -> {
                    if (this.filter(v, searchText, dataEntityType.getName())) {
                        list.add(new FieldModel(v, entityNumber));
                    }
                });
            } catch (Exception e) {
                // An entity whose metadata lookup or field scan throws is skipped, so one bad
                // entity does not stop the others from loading.
                continue;
            }
        }

        // Groups fields by entity so that one bos_entityobject query can fill in bizAppId for
        // every field of each entity.
        Map<String, List<FieldModel>> map = new HashMap<>();
        list.forEach(o -> {
            List<FieldModel> fieldModels = map.computeIfAbsent(o.entityNumber, k -> new ArrayList<>());
            fieldModels.add(o);
        });

        final QFilter[] qFilters = { new QFilter("number", "in", new ArrayList<>(map.keySet())), };
        final Map<Object, DynamicObject> entityobjects =
            this.loadFromCache("bos_entityobject", "number,name,bizappid,dentityid", qFilters);
        for (Map.Entry<Object, DynamicObject> entityobject : entityobjects.entrySet()) {
            List<FieldModel> listFieldModel = map.get(entityobject.getValue().getString("number"));
            for (FieldModel fieldModel : listFieldModel) {
                // Reads the id of the bizappid reference, and every field of that entity gets the
                // same app id.
                fieldModel.bizAppId = entityobject.getValue().getString("bizappid_id");
            }
        }
        return list;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            // 返回选中数据
            List<ValueTextItem> list = this.getSelectCache();
            // An empty or missing cache blocks OK with a tip and keeps the dialog open.
            if (list.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("至少选择一条记录。", "FieldsSelectF7Plugin_1", FieldsSelectF7Plugin.BOS_DEVPORTAL_NEW_PLUGIN));
                return;
            }
            List<Map<String, Object>> result = new ArrayList<>(16);
            for (ValueTextItem valueTextItem : list) {
                Map<String, Object> map = new HashMap<>(10);
                // row|number|entity
                String[] keys = valueTextItem.getValue().split("\\|");
                map.put("fieldnumber", keys[1]);
                map.put("entity", keys[2]);
                result.add(map);
            }
            // Each returned map has exactly two keys, "fieldnumber" and "entity", in cache order.
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    /**
     * Built from a bos_entityobject row. number and name feed the tree nodes and the entity lists
     * used by refreshGrid.
     */
    private static class EntityModel {
        public String id;
        public String number;
        public String name;

        public EntityModel(DynamicObject data) {
            this.id = data.getString("dentityid"); // id是元数据实体ID
            this.number = data.getString("number");
            this.name = data.getString("name");
        }
    }

    /**
     * name is an empty string when the property has no display name. bizAppId is filled in
     * afterwards by getFieldsList.
     */
    private static class FieldModel {
        public String entityNumber;
        public String number;
        public String name;
        public String bizAppId;
        
        public FieldModel(IDataEntityProperty property, String entityNumber) {
            this.number = property.getName();
            this.name = property.getDisplayName() == null ? "" : property.getDisplayName().toString();
            this.entityNumber = entityNumber;
        }
    }

}
