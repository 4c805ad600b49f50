/*
 * Lets the user pick fields for automatic page creation, with the entity's fields in a tree and
 * the chosen ones as rows in a grid. On new data the tree is built from runtime metadata, pruned
 * on mobile, shown and saved as JSON in the page cache; fields the parent entity defines start
 * checked and fill the grid. Add, remove and callback code find nodes in that cached tree, using
 * the tree control only for check state. OK narrows the layout templates, then picks the sole one
 * or opens a chooser; both reach closedCallBack, which returns field ids and the template id.
 */
package kd.bos.newdevportal.page;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.TreeEntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 自动创建页面：选择字段。
 */
public class PageCreateFieldSelectPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Key of the right-hand grid; each row holds a node id (ftid), its text (ftname) and the
     * node's parentid.
     */
    private static final String F_TARGET_PROPS = "ftargetprops";
    /**
     * 待选择的树节点
     */
    private static final String FIELD_CHOOSE_TREE = "fieldtree";
    private static final String BTN_REMOVE = "btnremove";
    private static final String BTN_OK = "btnok";
    private static final String BTN_BACK = "back";
    private static final String FT_NAME = "ftname";
    private static final String FT_ID = "ftid";
    /**
     * 字段树节点缓存
     */
    private static final String FIELD_TREE_NODE_INFO_CACHE = "fieldTreeNodeInfoCache";
    /**
     * Page-cache key for the JSON list of default-checked node ids, written by initFieldTree and
     * read by initEntryGrid.
     */
    private static final String CHECK_NODES = "checkNodes";
    private static final String BTN_ADD = "btnadd";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    /**
     * Parent-entity ids compared in isInheritBillTpl and isInheritBalseTpl to choose which
     * template variant to drop.
     */
    private static final String BOS_BILLTPL = "00305e8b000006ac";
    private static final String BOS_BILLORGTPL = "ab7efc31000010ac";
    private static final String BOS_BSASETPL = "1942c188000065ac";

    @Override
    public void registerListener(EventObject e) {
        // Row clicks on the grid reach this plugin's entryRowDoubleClick.
        this.addClickListeners(BTN_REMOVE, BTN_OK, BTN_BACK, BTN_ADD);
        EntryGrid grid = getControl(F_TARGET_PROPS);
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters: initFieldTree writes both page-cache entries that initEntryGrid
        // reads.
        initFieldTree();
        initEntryGrid();
    }

    /*
     * 初始化树
     */
    private void initFieldTree() {
        // 实体id
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        // 终端类型
        String terminalType = (String) this.getView().getFormShowParameter().getCustomParam("terminalType");

        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        // These options leave out basedata reference properties and BasedataPropField nodes, so
        // only the entity's own fields are offered.
        option.setIncludeBDRefProp(false);
        option.setOutKey(false);
        option.setIncludeAllMasterProps(false);
        option.addInvalidClassTypes(BasedataPropField.class);
        TreeNode root = FormTreeBuilder.buildEntityFieldsTree(entityMetadata, option);
        // Lookup from item key to item, used by reSetEntryNodeId to swap entry node ids from key
        // to real id.
        Map<String, EntityItem> itemKeyMapping = new HashMap<>(entityMetadata.getItems().size());
        entityMetadata.getItems().forEach(t -> {
            EntityItem item = itemKeyMapping.put(t.getKey(), t);
            // 工具类生成的树，分录节点的id是标识而不是真实的id，所以需要转换id
        });
        reSetEntryNodeId(root, itemKeyMapping);


        // 如果是移动端，将树形分录下对应的子分录全部从树上删除
        if (StringUtils.isNotEmpty(terminalType)  && "layoutmobile".equals(terminalType)) {
            Set<String> noSupportItemIdSet = getNoSupportItemIds(entityMetadata);
            if (CollectionUtils.isNotEmpty(noSupportItemIdSet)) {
                removeNoSupportNode(root.getChildren(), noSupportItemIdSet);
            }
        }

        TreeView tree = this.getView().getControl(FIELD_CHOOSE_TREE);
        tree.addNode(root);
        // This serialized root is the source for all later node lookups (grid fill, add, remove,
        // callback).
        this.getView().getPageCache().put(FIELD_TREE_NODE_INFO_CACHE, SerializationUtils.toJsonString(root));
        // 缺省勾选的字段
        List<String> checkedNodeIds = new ArrayList<>(10);
        markDefCheckedField(tree, root, entityMetadata, checkedNodeIds);
        getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkedNodeIds));
    }

    /**
     * 初始化右侧表格。
     */
    private void initEntryGrid() {

        String checkedNodeStr = getPageCache().get(CHECK_NODES);
        List<String> checkedNodeIds = SerializationUtils.fromJsonStringToList(checkedNodeStr, String.class);
        // No defaults happen when the entity has no parent or none of the parent's items are in
        // the tree; the grid then stays empty.
        if (checkedNodeIds.isEmpty()) {
            return;
        }
        // This relies on the grid being empty: the returned row indexes double as positions in
        // checkedNodeIds, e.g. three ids give rows 0, 1, 2 filled with ids 0, 1, 2.
        int[] indexs = this.getModel().batchCreateNewEntryRow(F_TARGET_PROPS, checkedNodeIds.size());
        TreeNode rootInfo = SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE_NODE_INFO_CACHE), TreeNode.class);
        for (int index : indexs) {
            TreeNode node = rootInfo.getTreeNode(checkedNodeIds.get(index));
            this.getModel().setValue(FT_ID, node.getId(), index);
            this.getModel().setValue(FT_NAME, node.getText(), index);
            this.getModel().setValue("parentid", node.getParentid(), index);
        }
    }

    /**
     * 重新设置id
     */
    private void reSetEntryNodeId(TreeNode node, Map<String, EntityItem> itemKeyMaping) {
        // Leaves return at once; a node with children is renamed only when its id matches an item
        // key, and recursion stops below any node that does not match.
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            return;
        }

        EntityItem entityItem = itemKeyMaping.get(node.getId());
        if (entityItem != null) {
            node.setId(entityItem.getId());
            for (TreeNode child : node.getChildren()) {
                // The child gets the parent's id after the rename, so children point at the real
                // item id rather than the key.
                child.setParentid(node.getId());
                reSetEntryNodeId(child, itemKeyMaping);
            }
        }

    }

    /**
     * 缺省选择的字段：父实体中的分录和字段。
     */
    private void markDefCheckedField(TreeView treeView, TreeNode root, EntityMetadata entityMetadata, List<String> checkedNodeIds) {
        // Default-checked set: ids of the entries and fields declared on the parent entity; it
        // stays empty when the entity has no parent.
        Set<String> sysField = new HashSet<>(10);
        String parentId = entityMetadata.getParentId();
        if (StringUtils.isNotBlank(parentId)) {
            EntityMetadata parent = (EntityMetadata) MetadataDao.readMeta(parentId, MetaCategory.Entity);
            parent.getItems().forEach(it -> {
                if (it instanceof EntryEntity || it instanceof Field) {
                    sysField.add(it.getId());
                }
            });
        }
        Map<String, TreeNode> map = new HashMap<>(10);
        // Every node down to depth 100 is indexed by id so parent item ids can be matched against
        // tree nodes; ids with no node are skipped.
        root.iterate(100, n -> map.put(n.getId(), n));
        List<TreeNode> defCheckedNode = new ArrayList<>(10);
        sysField.stream().forEach(it -> {
            TreeNode node = map.get(it);
            if (node != null) {
                defCheckedNode.add(node);
                checkedNodeIds.add(node.getId());
            }
        });

        // The tree is refreshed after checking so the default checks are shown.
        treeView.checkNodes(defCheckedNode);
        this.getView().updateView(FIELD_CHOOSE_TREE);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The Remove button and a row double click both go through delete().
        if (BTN_REMOVE.equals(key)) {
            this.delete();
        } else if (BTN_OK.equals(key)) {
            // 根据模板判断
            List<Map<String, Object>> datas = LayoutTemplateUtil.getTemplateInfo(this.getView().getFormShowParameter().getCustomParam("modelType").toString());
            String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
            // When the entity has a master, inheritance is read from the master's metadata
            // instead.
            String masterId = MetadataDao.getMasterId(entityId);
            if (StringUtils.isNotBlank(masterId)) {
                entityId = masterId;
            }
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);

            // One of each template pair is always dropped: an entity whose parent is a bill
            // template loses "billtemplate", any other loses "billtpltemplate"; the base pair is
            // handled the same way.
            if(isInheritBillTpl(entityMetadata)){
                datas = removeSrcId(datas,"billtemplate");
            }else{
                datas = removeSrcId(datas,"billtpltemplate");
            }

            if(isInheritBalseTpl(entityMetadata)){
                datas = removeSrcId(datas,"basetemplate");
            }else{
                datas = removeSrcId(datas,"basetpltemplate");
            }

            //如果查出来资源配置只有一条，那么就不弹出页面，直接返回
            if (null != datas && datas.size() == 1) {
                String srcId = datas.get(0).get("srcId").toString();
                this.closedCallBack(new ClosedCallBackEvent(this, "selectTemplate", srcId));
                return;
            }
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_devpn_layouttemplate");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("modelType", this.getView().getFormShowParameter().getCustomParam("modelType").toString());
            fsp.setCustomParam("skipTemplate", "true");

            // The chooser's return data comes back to closedCallBack under the action id
            // "selectTemplate".
            fsp.setCloseCallBack(new CloseCallBack(this, "selectTemplate"));
            this.getView().showForm(fsp);
        } else if (BTN_BACK.equals(key)) {
            Map<String, Object> map = new HashMap<>(10);
            // Back sends only an isBack flag to the parent, not field data.
            map.put("isBack", true);
            this.getView().returnDataToParent(map);
            this.getView().close();
        } else if (BTN_ADD.equals(key)) {
            addNodeToRight();
        }

    }

    /**
     * Builds a new list without maps whose "srcId" equals the given value; a null list or blank
     * srcId returns the input unchanged. E.g. [A, B, A] minus A gives [B].
     */
    private static List<Map<String, Object>> removeSrcId(List<Map<String, Object>> datas,String srcId){
        List<Map<String, Object>> newDatas = new ArrayList<>(10);
        if (datas == null || StringUtils.isBlank(srcId)) {
            return datas;
        }
        for(Map<String, Object> data : datas){
            String sId = (String)data.get("srcId");
            if(!sId.equals(srcId)){
                newDatas.add(data);
            }
        }
        return newDatas;
    }

    /**
     * True only when the parent id is one of the two bill template ids; null metadata gives false.
     */
    private static boolean isInheritBillTpl(EntityMetadata entityMetadata){
        if(entityMetadata == null){
            return false;
        }

        String parentId = entityMetadata.getParentId();
        if(BOS_BILLTPL.equals(parentId) || BOS_BILLORGTPL.equals(parentId)){
            return true;
        }

        return false;
    }

    /**
     * True when the direct parent is the base template id, or the parent's inheritpath in
     * bos_formmeta contains it; a parent that cannot be loaded gives an empty path and false.
     */
    private static boolean isInheritBalseTpl(EntityMetadata entityMetadata){
        String parentId = entityMetadata.getParentId();
        boolean isBaseTpl = false;
        if(BOS_BSASETPL.equals(parentId)){
            isBaseTpl = true;
        }else if(StringUtils.isNotBlank(parentId)){
            DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(parentId, "bos_formmeta", "id,inheritpath");
            String inheritpath = parent == null ? "" : parent.getString("inheritpath");
            if(StringUtils.isNotBlank(inheritpath) && inheritpath.contains(BOS_BSASETPL)){
                isBaseTpl = true;
            }
        }
        return isBaseTpl;
    }

    private void addNodeToRight() {
        TreeView tree = this.getView().getControl(FIELD_CHOOSE_TREE);
        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
        if (currChecks.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要增加的字段。", "PageCreateFieldSelectPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }

        TreeNode rootInfo = SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE_NODE_INFO_CACHE), TreeNode.class);
        // Ids already shown as rows in the grid.
        List<String> checkNodes = this.getEntryEntityIds();

        IDataModel model = this.getModel();

        // The root and the head node are never turned into rows.
        checkNodes.remove(rootInfo.getId());
        currChecks.remove(rootInfo.getId());
        checkNodes.remove("_headNode_");
        currChecks.remove("_headNode_");

        // Only ids not yet in the grid remain. Example: grid holds a, b and the tree has root, a,
        // c checked, so only c is left and appended as one row.
        currChecks.removeAll(checkNodes);
        // If the grid already has rows and nothing is new, the method stops; with an empty grid
        // and nothing new, addNewSize is 0 and nothing is added either.
        if (!checkNodes.isEmpty() && currChecks.size() <= 0) {
            return;
        }
        int addNewSize = currChecks.size();
        if (addNewSize > 0) {
            // New rows are treated as contiguous from the first returned index, filled in
            // checked-id order.
            int index = this.getModel().batchCreateNewEntryRow(F_TARGET_PROPS, addNewSize)[0];
            for (String id : currChecks) {
                TreeNode node = rootInfo.getTreeNode(id);
                model.setValue(FT_ID, node.getId(), index);
                model.setValue(FT_NAME, node.getText(), index);
                model.setValue("parentid", node.getParentid(), index);
                index++;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("selectTemplate".equals(closedCallBackEvent.getActionId())) {
            // Null return data means the chooser was closed without a choice, so nothing is sent
            // to the parent.
            Object srcId = closedCallBackEvent.getReturnData();
            if (srcId == null) {
                return;
            }
            TreeNode rootInfo = SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE_NODE_INFO_CACHE), TreeNode.class);
            Map<String, Object> params = new HashMap<>();
            List<String> fieldIds = new ArrayList<>(10);
            /**
             * 主实体字段
             */
            List<String> billFields = new ArrayList<>(10);
            /**
             * 子分录字段
             */
            List<String> entryFields = new ArrayList<>(10);
            /**
             * 子分录实体id
             */
            String entryEntityId = "";
            DynamicObjectCollection fields = this.getModel().getEntryEntity(F_TARGET_PROPS);
            String fieldParentId = "";
            Set<String> entryIdSet = new HashSet<>();
            for (DynamicObject field : fields) {
                String fieldId = field.getString(FT_ID);
                fieldIds.add(fieldId);
                fieldParentId = field.getString("parentid");
                // Rows whose parent is absent or the head node count as bill fields; the rest
                // count as entry fields, and their tree parent, unless it is the root, is recorded
                // as the entry entity.
                if (fieldParentId == null || "_headNode_".equals(fieldParentId)) {
                    billFields.add(fieldId);
                } else {
                    entryFields.add(fieldId);
                    TreeNode node = rootInfo.getTreeNode(fieldId);
                    if (node != null) {
                        TreeNode parent = rootInfo.getTreeNode(node.getParentid());
                        if (!rootInfo.getId().equals(parent.getId())) {
                            entryEntityId = parent.getId();
                            entryIdSet.add(entryEntityId);
                        }
                    }
                }
                // Each ancestor is added until the root or an unknown parent, so the entries that
                // contain a field are returned with it. E.g. field f under entry E under the root
                // yields f, E.
                TreeNode node = rootInfo.getTreeNode(fieldId);
                if (node != null) {
                    TreeNode parent = rootInfo.getTreeNode(node.getParentid());
                    while (parent != null && !StringUtils.equals(rootInfo.getId(), parent.getId())) {
                        fieldIds.add(parent.getId());
                        parent = rootInfo.getTreeNode(parent.getParentid());
                    }
                }
            }
            // Fields from two or more different entries are refused and the form stays open.
            if (entryIdSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("此布局仅支持一个单据体，请重新选择。", "PageCreateFieldSelectPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
                return;
            }
            // Duplicates are removed keeping first-seen order; an entry added for several of its
            // fields appears once.
            List<String> distincted = fieldIds.stream().distinct().collect(Collectors.toList());
            List<String> bill = billFields.stream().distinct().collect(Collectors.toList());
            List<String> entry = entryFields.stream().distinct().collect(Collectors.toList());
            Map<String, Object> mobileInfo = new HashMap<>(3);
            mobileInfo.put("billfield", bill);
            mobileInfo.put("entryfield", entry);
            // entryEntityId is the last one recorded; after the check above there is at most one
            // distinct value.
            mobileInfo.put("entryentityid", entryEntityId);
            params.put("fieldIds", distincted);
            params.put("srcId", srcId.toString());
            params.put("mobileInfo", mobileInfo);
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    /**
     * Double clicking a row in the target grid removes the selected rows, the same as the Remove
     * button.
     */
    public void entryRowDoubleClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (F_TARGET_PROPS.equals(source.getKey())) {
            delete();
        }
    }

    private void delete() {
        AbstractGrid grid = this.getView().getControl(F_TARGET_PROPS);

        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要移除的字段。", "PageCreateFieldSelectPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }

        IDataModel model = this.getModel();
        List<String> nodeIds = new ArrayList<>();
        List<String> toUncheckRows = new ArrayList<>(10);
        List<Integer> toRemovedRows = new ArrayList<>(10);
        TreeNode rootInfo = SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE_NODE_INFO_CACHE), TreeNode.class);
        for (int row : rows) {
            // Negative row indexes are ignored.
            if (row < 0) {
                continue;
            }
            toRemovedRows.add(row);
            nodeIds.add((String) model.getValue(FT_ID, row));
        }
        Map<String, Integer> idRowMapping = getNodeIdRowMapping();
        toUncheckRows.addAll(nodeIds);
        for (String nodeId : nodeIds) {
            TreeNode node = rootInfo.getTreeNode(nodeId);
            if (node == null) {
                continue;
            }
            // Descendants of each selected node are unchecked too and their rows removed if
            // present. Example: removing entry E at row 3 whose child field sits at row 5 deletes
            // rows 3 and 5 and unchecks E and its children.
            addToRemoveList(node.getChildren(), idRowMapping, toUncheckRows, toRemovedRows);
        }
        // Distinct is applied because a row can be picked both as selected and as a descendant.
        int[] removeIndex = toRemovedRows.stream().distinct().mapToInt(Integer::intValue).toArray();
        model.deleteEntryRows(F_TARGET_PROPS, removeIndex);
        TreeView tree = getView().getControl(FIELD_CHOOSE_TREE);
        tree.uncheckNodes(toUncheckRows);
    }

    /**
     * Returns the ftid of each grid row, in row order.
     */
    private List<String> getEntryEntityIds() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(F_TARGET_PROPS);
        List<String> ids = new ArrayList<>(entryEntity.size());
        for (DynamicObject row : entryEntity) {
            String rowId = (String) row.get(FT_ID);
            ids.add(rowId);
        }
        return ids;
    }

    /**
     * 递归把子节点的id及对应的行id放入集合中。
     */
    private void addToRemoveList(List<TreeNode> nodes, Map<String, Integer> idRowMapping, List<String> unCheckedNodes, List<Integer> toRemovedRows) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        for (TreeNode node : nodes) {
            if (node == null) {
                continue;
            }
            // Every descendant is unchecked even when it has no row in the grid.
            unCheckedNodes.add(node.getId());
            Integer index = idRowMapping.get(node.getId());
            if (index != null) {
                toRemovedRows.add(index);
            }
            addToRemoveList(node.getChildren(), idRowMapping, unCheckedNodes, toRemovedRows);
        }
    }

    /**
     * Maps each row's ftid to its row index; if an id repeats, the last row wins.
     */
    private Map<String, Integer> getNodeIdRowMapping() {
        int size = this.getModel().getEntryRowCount(F_TARGET_PROPS);
        Map<String, Integer> mapping = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            mapping.put(this.getModel().getValue(FT_ID, i).toString(), i);

        }
        return mapping;
    }

    /**
     * 取实体下不支持的实例Id：树形分录及其下的子分录
     *
     * @param entityMetadata 实体
     * @return 实体下不支持的实例Id的集合
     */
    private Set<String> getNoSupportItemIds(EntityMetadata entityMetadata) {
        Set<String> noSupportItemIdSet = new HashSet<>();
        List<EntityItem<?>> items = entityMetadata.getItems();
        if (CollectionUtils.isEmpty(items)) {
            return noSupportItemIdSet;
        }
        // 先找出树形分录List
        for (EntityItem item : items) {
            if (item instanceof TreeEntryEntity) {
                noSupportItemIdSet.add(item.getId());
            }
        }
        // 再把所有树形分录下的子分录放入List中
        for (EntityItem item : items) {
            if (item instanceof SubEntryEntity) {
                String parentEntryId = ((SubEntryEntity)item).getParentEntryId();
                if (StringUtils.isNotEmpty(parentEntryId) && noSupportItemIdSet.contains(parentEntryId)) {
                    noSupportItemIdSet.add(item.getId());
                }
            }
        }
        return noSupportItemIdSet;
    }

    /**
     * 从数中将List中所有子分录移除
     *
     * @param nodeList 树形节点List
     * @param noSupportItemIdSet 不支持的实例ID集合
     */
    private void removeNoSupportNode(List<TreeNode> nodeList, Set<String> noSupportItemIdSet) {
        // Matching nodes are removed from the child list in place via the iterator; a removed
        // node's subtree goes with it, and only kept nodes are searched deeper.
        if (CollectionUtils.isEmpty(nodeList)) {
            return;
        }
        Iterator<TreeNode> iterator = nodeList.iterator();
        while (iterator.hasNext()) {
            TreeNode node = iterator.next();
            if (noSupportItemIdSet.contains(node.getId())) {
                iterator.remove();
            } else {
                removeNoSupportNode(node.getChildren(), noSupportItemIdSet);
            }
        }
    }
}
