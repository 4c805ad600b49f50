/*
 * Edits a rule set that ties an operation business-rule type to the operations of a chosen entity.
 * It keeps three views of the same selection in step: a checkable tree of the entity's operations,
 * a selected-items list, and the entry rows that get saved. The tree is rebuilt from entity
 * metadata when the object type changes. Its root is held both on the instance and as JSON in the
 * page cache, so a later request can rebuild it. The checked operation keys are also cached as
 * JSON; tree checks and list removals update that cache, and just before save syncEntryRows turns
 * it into entry rows.
 */
package kd.bos.designer.property.opbizrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.bizrule.OpBizRuleType;
import kd.bos.entity.operate.bizrule.OpBizRuleTypeLoader;
import kd.bos.entity.operate.bizrule.OpBizRuleTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;

/**
 * Listens to both the selected list and the tree, so each control can update the other and the
 * cached selection.
 */
public class OpBizRuleSetEdit extends AbstractBillPlugIn implements F7SelectedListRemoveListener, TreeNodeCheckListener {

    private static final String KEY_ENTRYENTITY = "entryentity";

    private static final String KEY_OPBIZRULE = "opbizrule";

    private static final String KEY_OBJECTTYPE = "objecttype";

    private static final String KEY_OPERATIONKEY = "operationkey";

    private static final String KEY_TREEVIEW = "optree";

    private static final String KEY_SELECTEDLIST = "selectedoperations";

    /**
     * Page-cache key for the JSON of the operation tree root, read back by getCacheRootNode when
     * the instance field is empty.
     */
    private static final String CACHE_ROOTNODE = "rootnode";

    /**
     * Page-cache key for the JSON list of checked operation keys; syncEntryRows saves this list,
     * not the controls' own state.
     */
    private static final String CACHE_SELECTEDOPS = "selectedops";

    /**
     * Null until initOpTree or getCacheRootNode fills it.
     */
    private TreeNode rootNode = null;

    private String rootNodeName = ResManager.loadKDString("启用服务的操作", "OpBizRuleSetEdit_0",
            "bos-designer-plugin", new Object[] {});

    @Override
    public void registerListener(EventObject e) {
        F7SelectedList f7SelectedList = (F7SelectedList)this.getView().getControl(KEY_SELECTEDLIST);
        // Remove and remove-all both go to RemoveClick, which tells them apart by whether the
        // event carries a parameter.
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);

        TreeView treeView = (TreeView)this.getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置创建时预置规则类型
        String ruleType = (String)this.getView().getFormShowParameter().getCustomParam("ruletype");
        if (StringUtils.isNotBlank(ruleType)) {
            // Only new records get the preset; a blank or absent custom parameter leaves the rule
            // type empty.
            this.getModel().setValue(KEY_OPBIZRULE, ruleType);
        }
    }

    /**
     * Order matters: the tree must be built and cached before syncSelectedOpsList looks up entry
     * keys in it.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 初始化规则类型下拉框
        this.initOpBizRules();
        // 初始化操作树表
        this.initOpTree(true);
        // 初始化已选项
        this.syncSelectedOpsList();
        // 锁定规则类型
        this.lockRuleType();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate operate = ((AbstractOperate)e.getSource());
        // 保存操作
        if (StringUtils.equals("save", operate.getOperateKey())) {
            // 同步分录行
            this.syncEntryRows();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        AbstractOperate operate = ((AbstractOperate)e.getSource());
        // 保存操作，成功后，清除缓存
        if (StringUtils.equals("save", operate.getOperateKey()) && e.getOperationResult() != null
            && e.getOperationResult().getSuccessPkIds() != null && !e.getOperationResult().getSuccessPkIds().isEmpty()) {
            // 清除缓存
            OpBizRuleSetServiceHelper.clearCache();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Entry rows whose key has no node under the new entity are neither checked nor cached, so
        // the next save drops them.
        if (StringUtils.equals(e.getProperty().getName(), KEY_OBJECTTYPE)) {
            // 初始化操作树表，非初次加载
            this.initOpTree(false);
            // 初始化已选项
            this.syncSelectedOpsList();
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        // 树节点选择时，同步已选项列表
        this.selectTreeNode(e.getChecked());
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent e) {
        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        // A non-null parameter is the removed item's value, which is the node id and so the
        // operation key; null means remove-all, which unchecks every checked node.
        if (e.getParam() != null) {
            tree.uncheckNode(e.getParam().toString());// 移除一条
        } else {
            tree.uncheckNodes(tree.getTreeState().getCheckedNodeIds());// 移除全部
        }
        // 更新选项缓存
        this.getPageCache().put(CACHE_SELECTEDOPS,
            SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    /**
     * Combo values are rule type ids and texts are their names, reloaded on each bind.
     */
    private void initOpBizRules() {
        // 初始化规则类型下拉框
        List<ComboItem> items = new ArrayList<>(10);
        OpBizRuleTypes opBizRuleTypes = OpBizRuleTypeLoader.load();
        List<OpBizRuleType> rules = opBizRuleTypes.getRuleTypes();
        for (OpBizRuleType rule : rules) {
            ComboItem item = new ComboItem(rule.getName(), rule.getId());
            items.add(item);
        }
        ComboEdit edit = this.getView().getControl(KEY_OPBIZRULE);
        edit.setComboItems(items);
    }

    private void lockRuleType() {
        String ruleType = (String)this.getView().getFormShowParameter().getCustomParam("ruletype");
        // The field is locked only when the form was opened with a preset rule type, so that
        // preset cannot be switched.
        if (StringUtils.isNotBlank(ruleType)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {KEY_OPBIZRULE});
        }
    }

    private void initOpTree(boolean isInit) {
        TreeView treeView = (TreeView)this.getView().getControl(KEY_TREEVIEW);
        // Root id is "0" with an empty parent. Each child has parent "0" and the operation key as
        // its id, so node ids double as operation keys.
        TreeNode root = new TreeNode("", "0", rootNodeName);
        root.setExpend(true);
        root.setIsOpened(true);
        DynamicObject objectType = (DynamicObject)this.getModel().getValue(KEY_OBJECTTYPE);
        // Without an object type the root has no children.
        if (objectType != null) {
            String entityNumber = (String)objectType.getPkValue();
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
            for (Map<String, Object> op : ops) {
                String opTypeId = (String)op.get("type");
                // Only operations whose type OperationTypeCache reports as entity operations
                // become nodes. For example, key "submit" with a name map gets text "<localized
                // name>(submit)"; without a name map the text is just "submit".
                if (OperationTypeCache.isEntityOperation(opTypeId)) {
                    String opKey = (String)op.get("key");// 操作表达式
                    @SuppressWarnings("unchecked")
                    Map<String, String> mapLocaleString = (Map<String, String>)op.get("name");
                    String opName = opKey;
                    if (mapLocaleString != null) {
                        LocaleString localeString = LocaleString.fromMap(mapLocaleString);
                        opName = localeString.toString() + "(" + opKey + ")";
                    }
                    TreeNode node = new TreeNode("0", opKey, opName);
                    root.addChild(node);
                }
            }
        }
        // The first build adds the root; later builds replace it through updateNode.
        if (isInit) {
            treeView.addNode(root);
        } else {
            treeView.updateNode(root);
        }
        treeView.setMulti(true);
        // 缓存根节点
        this.rootNode = root;// 实例缓存
        // The JSON copy lets getCacheRootNode rebuild the tree when this instance no longer holds
        // it.
        String rootNodeJson = SerializationUtils.toJsonString(root);// 页面缓存
        this.getPageCache().put(CACHE_ROOTNODE, rootNodeJson);
    }

    /**
     * Rebuilds the tree checks, the selected list and the checks cache from the entry rows. Rows
     * whose key is not found in the cached tree are skipped everywhere.
     */
    private void syncSelectedOpsList() {
        // 初始化已选项
        DynamicObjectCollection entryrows = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        TreeNode rootNode = this.getCacheRootNode();
        List<TreeNode> selectedOpNodes = new ArrayList<>();
        List<String> selectedOpKeys = new ArrayList<>();
        for (DynamicObject entryRow : entryrows) {
            String opKey = entryRow.getString(KEY_OPERATIONKEY);
            TreeNode node = rootNode.getTreeNode(opKey, 3);
            if (node != null) {
                selectedOpNodes.add(node);
                selectedOpKeys.add(node.getId());
            }
        }
        F7SelectedList f7SelectedList = (F7SelectedList)this.getControl(KEY_SELECTEDLIST);
        // Cleared first so repeated calls do not pile up duplicate items.
        f7SelectedList.removeAllItems();
        if (!selectedOpNodes.isEmpty()) {
            // 同时更新操作树选中
            TreeView treeView = (TreeView)this.getView().getControl(KEY_TREEVIEW);
            treeView.checkNodes(selectedOpNodes);
            // 更新已选列表
            addSelectedOps(selectedOpNodes);
        }
        // Written even when empty, so checks left over from a previous object type are replaced.
        this.getPageCache().put(CACHE_SELECTEDOPS, SerializationUtils.toJsonString(selectedOpKeys));
    }

    /**
     * Makes the entry rows equal to the cached checks. For example, rows [A,B] and cache [B,C]: B
     * is kept, A is removed, C is appended, then seq becomes B=1, C=2.
     */
    private void syncEntryRows() {
        DynamicObject headObj = this.getModel().getDataEntity(true);
        List<String> selectedOps = this.getCacheChecks();// 已选操作平铺
        DynamicObjectCollection entryRows = headObj.getDynamicObjectCollection(KEY_ENTRYENTITY);// 分录行
        // --移除
        for (int i = entryRows.size() - 1; i >= 0; i--) {// 不能正序删除
            DynamicObject entryRow = entryRows.get(i);
            String opKey = entryRow.getString(KEY_OPERATIONKEY);
            // remove both tests membership and uses up the key, so the keys left afterwards are
            // only new ones. Of two rows with the same key, the first one reached keeps it and the
            // other row is removed.
            if (!selectedOps.remove(opKey)) {// 删除
                entryRows.remove(i);
            }
        }
        if (!selectedOps.isEmpty()) {
            EntryType entryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY);// 分录类型
            // --新增
            for (String opKey : selectedOps) {
                DynamicObject entryRow = new DynamicObject(entryType);
                entryRow.set(KEY_OPERATIONKEY, opKey);
                entryRows.add(entryRow);
            }
        }
        // 重排序号
        for (int i = 0; i < entryRows.size(); i++) {
            entryRows.get(i).set("seq", i + 1);
        }
    }

    private void addSelectedOps(List<TreeNode> opNodes) {
        List<ValueTextItem> listValue = new ArrayList<>(10);
        for (TreeNode node : opNodes) {
            // The item value is the node id, so a later single removal hands RemoveClick the
            // operation key to uncheck.
            listValue.add(new ValueTextItem(node.getId(), node.getText()));
        }
        F7SelectedList f7SelectedList = (F7SelectedList)this.getControl(KEY_SELECTEDLIST);
        f7SelectedList.addItems(listValue);
    }

    /**
     * Finds the change by comparing the tree's current checks with the cached ones. On a check,
     * current minus cached gives the new ids: cache [a] and current [a,b] adds b. Nodes that have
     * children, such as the root, are not added.
     */
    private void selectTreeNode(boolean select) {
        TreeNode root = this.getCacheRootNode();
        TreeView tree = (TreeView)this.getView().getControl(KEY_TREEVIEW);
        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();// 当前选中
        List<String> cacheChecks = this.getCacheChecks();
        List<String> selList = new ArrayList<>();
        selList.addAll(currChecks);
        if (select) {
            // An empty cache makes every current check new. Otherwise the list is used only if
            // removeAll changed it.
            if (cacheChecks.isEmpty() || selList.removeAll(cacheChecks)) {// 有新选中节点，缓存选择无节点或包含新选中节点
                List<TreeNode> addList = new ArrayList<>();
                for (String id : selList) {
                    TreeNode node = root.getTreeNode(id, 3);
                    if (node != null && node.getChildren() == null) {
                        addList.add(node);
                    }
                }
                if (!addList.isEmpty()) {
                    addSelectedOps(addList);
                }
            }
        } else {
            // On an uncheck, cached minus current gives the removed ids. Cache [0,a,b] and current
            // [a] leaves [0,b], then the root "0" is filtered out and b leaves the list.
            if (currChecks.isEmpty() || cacheChecks.removeAll(currChecks)) {// 取消节点，无当前选中节点或不包含取消节点
                // 过滤父节点
                for (int i = 0; i < cacheChecks.size(); i++) {
                    TreeNode node = root.getTreeNode(cacheChecks.get(i), 3);
                    if (node != null && node.getChildren() != null) {
                        cacheChecks.remove(i);
                    }
                }
                F7SelectedList f7SelectedList = this.getControl(KEY_SELECTEDLIST);
                for (String value : cacheChecks) {// 取消
                    f7SelectedList.removeItem(value);
                }
            }
        }
        // 更新已选节点缓存
        this.getPageCache().put(CACHE_SELECTEDOPS, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    /**
     * Falls back from the instance field to the page-cache JSON, and then to an empty root, so
     * callers never get null.
     */
    private TreeNode getCacheRootNode() {
        if (this.rootNode == null) {
            String rootNodeJson = this.getPageCache().get(CACHE_ROOTNODE);
            if (StringUtils.isBlank(rootNodeJson)) {
                this.rootNode = new TreeNode("", "0", rootNodeName);
            } else {
                this.rootNode = SerializationUtils.fromJsonString(rootNodeJson, TreeNode.class);
            }
        }
        return this.rootNode;
    }

    /**
     * Returns a new list on each call, so callers can remove from it without touching the cache;
     * nothing cached gives an empty list.
     */
    private List<String> getCacheChecks() {
        String checksJson = this.getPageCache().get(CACHE_SELECTEDOPS);
        if (StringUtils.isBlank(checksJson)) {
            return new ArrayList<>();
        } else {
            return SerializationUtils.fromJsonString(checksJson, List.class);
        }
    }

    @SuppressWarnings("unused")
    private void testSaveOpBizRuleSet() {
        DynamicObject obj = this.getModel().getDataEntity(true);
        String entityNumber = obj.getString("objecttype_id");
        String opBizRule = obj.getString("opbizrule");
        DynamicObjectCollection rows = obj.getDynamicObjectCollection(KEY_ENTRYENTITY);
        List<String> opKeys = new ArrayList<>();
        for (DynamicObject row : rows) {
            String opKey = row.getString(KEY_OPERATIONKEY);
            if (StringUtils.isNotBlank(opKey)) {
                opKeys.add(opKey);
            }
        }
        opKeys.add("delete");
        OpBizRuleSetServiceHelper.saveOpBizRuleSet(entityNumber, opBizRule, opKeys);
    }

}
