/*
 * Lets a designer pick which properties of a referenced base data entity are carried along as
 * references, and returns the picked list to the parent form. afterCreateNewData finds the base
 * entity from the edited control passed in the "context" parameter, builds its reference tree into
 * the tree control, and fills the ftargetprops grid with the saved references. Tree checks, grid
 * removals and searches keep three page-cache entries in step with the grid: the serialized tree,
 * the list of checked node ids, and a map of nodes checked in this session to their texts. On OK,
 * returnData applies a maximum reference count and may first raise a confirm box offering
 * precision-related child nodes of currency or unit control fields, which confirmCallBack then
 * adds or skips.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.IBasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.ParentBasedataField;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.filter.CustomBaseDataFilterColumnAp;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.util.CollectionUtils;

/**
 * The handlers keep no state in fields; each one reads the page-cache entries that
 * afterCreateNewData writes.
 */
public class RefPropsEdit extends AbstractFormPlugin implements RowClickEventListener, TreeNodeCheckListener, SearchEnterListener {
    /**
     * Key of the entry grid of chosen references; each row holds ftname (the tree node id) and
     * ftdisplayname (the node text).
     */
    private static final String F_TARGET_PROPS = "ftargetprops";
    private static final String FIELD_TREE = "FieldTree";
    private static final String CHECK_NODES = "checkNodes";
    /**
     * Page-cache key of a JSON map from node id to node text for nodes checked in the tree since
     * the form opened; isShowConfirm only looks at these nodes.
     */
    private static final String CURRENT_ADD_NODES = "addNodes";
    private static final String FTNAME = "ftname";
    private static final String SEARCH_AP = "searchap";
    private static final String FIELDTREE = "fieldtree";
    /**
     * Page-cache key; the value "false" turns the quantity check off, and any other value or no
     * value keeps it on.
     */
    private static final String VERIFY_REF_QUANTITY = "verifyRefQuantity";
    private static final String REF_MAX_QUANTITY = "refMaxQuantity";
    private static final String CURRENCY = "currency";
    private static final String UNIT = "unit";

    public static final String BASEREFSET = "baserefset";

    @Override
    public void initialize() {
        // Registers both buttons so that click() receives their events.
        addClickListeners(new String[]{"btnok","btnremove"});
        EntryGrid grid = this.getControl(F_TARGET_PROPS);
        grid.addRowClickListener(this);
        TreeView treeView = getView().getControl(FIELDTREE);
        treeView.addTreeNodeCheckListener(this);
        Search searchEdit = this.getControl(SEARCH_AP);
        searchEdit.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The first element of "context" is either a list of control maps or a control map itself;
        // the second element, read later, is a list of custom data maps.
        List<Map<String, Object>> item = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("context");
        if (item == null || item.isEmpty()) {
            return;
        }
        List<Map<String, Object>> fldlist;
        Object obj = item.get(0);
        if (obj instanceof List) {
            fldlist = (List<Map<String, Object>>) item.get(0);
        } else {
            fldlist = item;
        }
        String modelType = getModelType();
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        // Only the first control map is deserialized, using the template for the model type, which
        // defaults to DynamicFormModel.
        Object ctrl = template.deserializeFromMap(fldlist.get(0), null);

        // resolve the referenced base data entity id from the edited control
        String entityId = "";
        // The loop body runs once, and only the first matching branch sets the id.
        // MulBasedataField and ParentBasedataField are tested before the general IBasedataField
        // branch, so if they also implement it, their own branch wins.
        do {
            if (ctrl instanceof CustomBaseDataFilterColumnAp) {
                entityId = ((CustomBaseDataFilterColumnAp) ctrl).getBaseEntityId();
            } else if (ctrl instanceof MulBasedataField) {
                MulBasedataField fld = (MulBasedataField) ctrl;
                entityId = fld.getBaseEntityId();
            } else if (ctrl instanceof ParentBasedataField) {
                // a parent field refers to the base entity being designed
                List<Map<String, Object>> listCustData = (List<Map<String, Object>>) item.get(1);
                // Takes the Id of the first custom data map whose _Type_ is BaseEntity; if there
                // is none, entityId stays empty and the method returns below.
                for (Map<String, Object> map : listCustData) {
                    String type = (String) map.get("_Type_");
                    if ("BaseEntity".equals(type)) {
                        entityId = (String) map.get("Id");
                        break;
                    }
                }
            } else if (ctrl instanceof IBasedataField) {
                entityId = ((IBasedataField) ctrl).getBaseEntityId();
            }

        } while (false);

        if (StringUtils.isBlank(entityId)) {
            return;
        }

        // fullTree leaves out BasedataPropField types and is used only as a fallback for resolving
        // saved names when the grid is filled.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        option.setIncludeAllMasterProps(true);
        option.addInvalidClassTypes(BasedataPropField.class);
        TreeNode fullTree = FormTreeBuilder.buildEntityFieldsTree(entityMetadata, option);

        // These options are set after fullTree is built, so they change only the reference tree
        // built below.
        option.setIncludeBDPropPK(true);
        option.setSpecialTreatmentMulBDProp(true);
        option.setTestIncludeFiledNumber(true);
        // The number of the entity's master is cached because isShowConfirm needs it to load the
        // entity type.
        String number = MetadataDao.getNumberById(MetadataDao.getMasterId(entityId));
        this.getPageCache().put("entityNumber", number);
        TreeNode root = FormTreeBuilder.buildRefEntityTree(number, option);
        // The children are copied to a new list first, and each one is then given the root's id as
        // its parent id.
        List<TreeNode> childrenId = new ArrayList<>(root.getChildren().size());
        for (TreeNode node : root.getChildren()) {
            childrenId.add(node);
        }
        for (TreeNode node : childrenId) {
            node.setParentid(root.getId());
        }
        TreeView tree = (TreeView) this.getView().getControl(FIELD_TREE);
        tree.addNode(root);
        Object value = getView().getFormShowParameter().getCustomParams().get("value");
        // A missing or blank value is treated as having no saved references.
        if (value == null || StringUtils.isBlank(value)) {
            value = new ArrayList<Map<String, String>>();
        }
        List<Map<String, Object>> refProps = (List<Map<String, Object>>) value;
        Set<String> baseRef = initBaseRefProps();
        // check the nodes already referenced; those inherited from the base form are disabled
        List<String> checkNodeIds = new ArrayList<>();
        List<TreeNode> checkNodes = new ArrayList<>();
        for (Map<String, Object> refprop : refProps) {
            String nodeId = (String) refprop.get("Name");
            if (nodeId != null) {
                // Every saved name is added to the checked list, even one not found in the tree,
                // so such names still count toward the quantity limit in treeNodeCheck.
                checkNodeIds.add(nodeId);
                TreeNode treeNode = root.getTreeNode(nodeId, 16);
                // A saved name with no matching node is not checked or disabled in the tree.
                if (treeNode == null) {
                    continue;
                }
                // initBaseRefProps may return null, so it is tested here; inherited references are
                // disabled so they cannot be unchecked.
                if (baseRef != null && baseRef.contains(nodeId)){
                    treeNode.setDisabled(true);
                }
                checkNodes.add(treeNode);
            }
        }
        tree.checkNodes(checkNodes);
        // The tree is cached after the disabled flags are set, so every later copy read back from
        // the cache keeps them.
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
        getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));

        IDataModel model = getModel();
        // The grid is cleared and refilled in the order of the saved list.
        model.deleteEntryData(F_TARGET_PROPS);
        for (Map<String, Object> refProp : refProps) {
            String name = (String) refProp.get("Name");
            TreeNode node = root.getTreeNode(name, 16);
            // A name missing from the reference tree is looked up in the full field tree, and a
            // name in neither gets no row, so the grid can hold fewer rows than refProps.
            if (node == null) {
                node = fullTree.getTreeNode(name, 16);
            }

            if (node != null) {
                int rowindex = model.createNewEntryRow(F_TARGET_PROPS);
                model.setValue("ftname", node.getId(), rowindex);
                model.setValue("ftdisplayname", node.getText(), rowindex);
            }
        }
        // saved references already above the limit: skip the quantity check
        int refMaxQuantity = getRefMaxQuantity();
        // For example, with a limit of 50 and 60 saved references, the check is turned off for
        // this page so the user is not blocked by the existing data. The limit is cached so that
        // later calls to getRefMaxQuantity read it from the page.
        if (refProps.size() > refMaxQuantity) {
            getPageCache().put(VERIFY_REF_QUANTITY, "false");
        }
        getPageCache().put(REF_MAX_QUANTITY, String.valueOf(refMaxQuantity));

        Map<String, Object> prop = new HashMap<>(1);
        // Sets disableBatchCheck in the metadata of the fieldtree control; treeNodeCheck handles
        // only one leaf node per event.
        prop.put("disableBatchCheck", true);
        getView().updateControlMetadata(FIELDTREE, prop);

    }

    /**
     * Ids of the references inherited from the base form.
     */
    private Set<String> initBaseRefProps() {
        // Assumes that "context" has a second element whose first map's Id is the main entity id.
        // Returns the ids that ExtensibleDao reports for this item's "RefProps" property.
        List<Map<String, Object>> item = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("context");
        String itemId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
        List<Map<String, Object>> listCustData = (List<Map<String, Object>>) item.get(1);
        String mainEntityId = (String) listCustData.get(0).get("Id");
        return ExtensibleDao.getBasePropIds(getPageCache(), MetaCategory.Entity, mainEntityId, itemId, "RefProps");
    }

    /**
     * A single click does nothing; only a double click on the grid removes rows.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // A double click on the grid removes the selected rows, the same as btnremove does.
        Control source = (Control) evt.getSource();
        if (F_TARGET_PROPS.equals(source.getKey())) {
            delete();
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnremove".equals(key)) {
            delete();
        } else if ("btnok".equals(key)) {
            returnData();
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // The tree, the checked list and the session's added nodes are rebuilt from the page cache
        // on every event.
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE), TreeNode.class);
        TreeView tree = (TreeView) getView().getControl(FIELD_TREE);
        List<String> checkNodes = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(CHECK_NODES), List.class);
        Map<String, String> addNodes = null;
        String addNodeStr = getPageCache().get(CURRENT_ADD_NODES);
        if (StringUtils.isNotBlank(addNodeStr)) {
            addNodes = (Map<String, String>) SerializationUtils.fromJsonString(addNodeStr, Map.class);
        }
        Object nodeId = evt.getNodeId();
        if (nodeId == null || StringUtils.isBlank(nodeId.toString())) {
            return;
        }
        IDataModel model = getModel();
        // Model changes are made inside beginInit/endInit, and every return after this point calls
        // endInit first.
        model.beginInit();
        TreeNode node = root.getTreeNode(nodeId.toString(), 16);
        if (evt.getChecked()) {
            List<TreeNode> currCheckNodes = new ArrayList<>(2);
            // Only leaf nodes become references. A checked node that is missing from the cached
            // tree or has children is ignored, and the method ends init and returns with no
            // entry row added.
            if (node == null || node.getChildren() != null) {
                model.endInit();
                return;
            }
            currCheckNodes.add(node);
            // With a limit of 50 and 50 ids already checked, 1 + 50 = 51 is over the limit: the
            // node is unchecked again, an error is shown, and no row is added.
            if (refQuantityExceedsLimit(currCheckNodes.size() + checkNodes.size())) {
                List<String> treeNode = currCheckNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
                tree.uncheckNodes(treeNode);
                model.endInit();
                return;
            }
            for (TreeNode checkNode : currCheckNodes) {
                int row = model.createNewEntryRow(F_TARGET_PROPS);
                model.setValue("ftname", checkNode.getId(), row);
                model.setValue("ftdisplayname", checkNode.getText(), row);
            }
            // The id is recorded as checked only after its row has been created, and it is also
            // recorded in addNodes so that isShowConfirm can inspect it.
            checkNodes.add(nodeId.toString());
            if (addNodes == null) {
                addNodes = new HashMap<>(10);
            }
            addNodes.put(node.getId(), node.getText());
        } else {
            // The loop runs backwards so that deleting a row does not shift the rows still to be
            // visited; every row with this name is removed.
            for (int i = model.getEntryRowCount(F_TARGET_PROPS) - 1; i >= 0; i--) {
                if (nodeId.toString().equals(model.getValue("ftname", i))) {
                    model.deleteEntryRows(F_TARGET_PROPS, new int[]{i});
                }
            }
            checkNodes.remove(nodeId.toString());
            if (addNodes != null) {
                addNodes.remove(node.getId());
            }
        }
        model.endInit();
        // The grid is refreshed explicitly because its values were set in init mode.
        this.getView().updateView(F_TARGET_PROPS);
        getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodes));
        // The added-nodes map is written only when it exists, so unchecking with no session
        // additions leaves that cache entry unset.
        if (addNodes != null) {
            getPageCache().put(CURRENT_ADD_NODES, SerializationUtils.toJsonString(addNodes));
        }
    }

    protected void returnData() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(F_TARGET_PROPS);

        // after the confirm box was declined the checks are skipped
        boolean isOnBeforeUnload = "true".equals(getView().getPageCache().get("isCancel"));
        if (!isOnBeforeUnload) {
            // The limit is checked against the grid's row count, which can differ from the cached
            // checked list.
            if (refQuantityExceedsLimit(entryEntity.size())) {
                return;
            }
            boolean showConfirm = isShowConfirm();
            // When a confirm box was opened, returning is left to confirmCallBack or to the next
            // OK click.
            if (showConfirm) {
                return;
            }
        }
        Map<String, Object> para = new HashMap<>();
        List<Map<String, Object>> fieldList = new ArrayList<>();
        // Each grid row becomes a map with _Type_ "RefProp" and Name set to the node id. The same
        // list is sent both as JSON under RefProps and as a raw list under value.
        for (DynamicObject field : entryEntity) {
            Map<String, Object> fMap = new HashMap<>();
            fMap.put("_Type_", "RefProp");
            fMap.put("Name", field.get(FTNAME));
            fieldList.add(fMap);
        }
        para.put("RefProps", SerializationUtils.toJsonString(fieldList));
        List<Map<String, Object>> paras = new ArrayList<>();
        // Passes itemId, metaType and propertyName back from the show parameters so the parent
        // knows which property to update.
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put("value", fieldList);
        paras.add(para);
        // The parent receives a one-element list holding the parameter map, and this form then
        // closes.
        this.getView().returnDataToParent(paras);
        this.getView().close();
    }

    private void delete() {
        AbstractGrid grid = this.getControl(F_TARGET_PROPS);
        int[] rows = grid.getEntryState().getSelectedRows();
        // With no rows selected, a tip is shown and nothing changes.
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u79fb\u9664\u7684\u884c", "RefPropsEdit_0", "bos-designer-plugin", new Object[0]));
            return;
        }
        // references inherited from the base form cannot be removed
        Set<String> nameSet = initBaseRefProps();
        // If any selected row is an inherited reference, a tip is shown and none of the selected
        // rows is removed.
        if (!nameSet.isEmpty()) {
            for (int row : rows) {
                String name = (String) getModel().getValue("ftname", row);
                if (nameSet.contains(name)){
                    this.getView().showTipNotification(ResManager.loadKDString("\u6269\u5c55\u5355\u4ec5\u80fd\u5220\u9664\u672c\u5355\u6dfb\u52a0\u5f15\u7528\u3002", "RefPropsEdit_2", "bos-designer-plugin", new Object[0]));
                    return;
                }
            }
        }
        IDataModel model = this.getModel();
        List<String> nodeIds = new ArrayList<>();
        // The names are read before the rows are deleted, because the row indexes are no longer
        // valid afterwards.
        for (int row : rows) {
            if (row >= 0) {
                nodeIds.add((String) model.getValue("ftname", row));
            }
        }
        model.deleteEntryRows(F_TARGET_PROPS, rows);
        TreeView tree = (TreeView) getView().getControl(FIELD_TREE);
        // The removed ids are unchecked in the tree and dropped from the cached checked list and
        // the added-nodes map, so the limit count and the confirm logic follow the grid.
        tree.uncheckNodes(nodeIds);
        List<String> checkNodes = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(CHECK_NODES), List.class);
        checkNodes.removeAll(nodeIds);
        getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodes));

        String addNodeStr = getPageCache().get(CURRENT_ADD_NODES);
        if (StringUtils.isNotBlank(addNodeStr)) {
            Map<String, String> addNodes = (Map<String, String>) SerializationUtils.fromJsonString(addNodeStr, Map.class);
            for (String nodeId : nodeIds) {
                addNodes.remove(nodeId);
            }
            getPageCache().put(CURRENT_ADD_NODES, SerializationUtils.toJsonString(addNodes));
        }
    }

    private String getModelType() {
        String modelType = (String) this.getView().getFormShowParameter().getCustomParams().get("modelType");
        // With no modelType parameter, the dynamic form template is used.
        if (StringUtils.isBlank(modelType)) {
            modelType = "DynamicFormModel";
        }
        return modelType;
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search source = (Search) evt.getSource();
        // Only enter events from the searchap box start a search.
        if (StringUtils.equals(SEARCH_AP, source.getKey())) {
            String searchText = evt.getText();
            doSearch(searchText);
        }
    }

    /**
     * Filters the field tree by the search text and restores the checked nodes.
     *
     * @param searchText text to look for in the node texts
     */
    private void doSearch(String searchText) {
        // Each search starts from the full cached tree, so filters do not build on each other, and
        // blank text shows the whole tree again.
        String treeNode_cache = getPageCache().get(FIELD_TREE);
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(treeNode_cache, TreeNode.class);
        TreeView treeView = getView().getControl(FIELDTREE);
        if (StringUtils.isNotBlank(searchText)) {
            List<TreeNode> childrenNode = getChildrenNode(searchText, root);
            root.setChildren(childrenNode);
        }

        List<TreeNode> checkNodes = new ArrayList<>();
        // Checked ids are re-applied only for nodes that survive the filter, because updateNode
        // replaces what the tree control shows.
        List<String> checkNodesId = (List) SerializationUtils.fromJsonString(getPageCache().get(CHECK_NODES), List.class);
        for (String str : checkNodesId) {
            TreeNode treeNode = root.getTreeNode(str, 16);
            if (treeNode != null) {
                checkNodes.add(treeNode);
            }
        }
        treeView.updateNode(root);
        treeView.checkNodes(checkNodes);
    }

    /**
     * Recursive and depth-first: a child is kept either when some descendant matches, in which
     * case its children are cut down to the matches and it is opened, or when its own text
     * contains the search text. The match is a case-sensitive substring test. For example,
     * searching "precision" under a parent "Currency" with children "Amount precision" and "Name"
     * keeps "Currency", opened, with only "Amount precision". A matching node with no matching
     * descendants keeps all its children.
     */
    private List<TreeNode> getChildrenNode(String searchText, TreeNode parentNode) {
        List<TreeNode> childrenNodes = new ArrayList();
        // Leaf nodes and null input give an empty list, which ends the recursion.
        if (parentNode == null || parentNode.getChildren() == null) {
            return childrenNodes;
        }
        for (TreeNode childrenNode : parentNode.getChildren()) {
            List<TreeNode> subChildrenNodes = getChildrenNode(searchText, childrenNode);
            if (!subChildrenNodes.isEmpty()) {
                childrenNode.setChildren(subChildrenNodes);
                childrenNode.setIsOpened(true);
                childrenNodes.add(childrenNode);
            } else if (childrenNode.getText().contains(searchText)) {
                childrenNodes.add(childrenNode);
            }
        }
        return childrenNodes;
    }

    /**
     * Maximum number of references, taken from the page or the shared cache; 50 when not configured.
     */
    private int getRefMaxQuantity() {
        // The page cache is read first, since afterCreateNewData stores the limit there; after
        // that comes the shared cache, keyed by account id plus ".refMaxQuantity".
        String refMaxQuantity = getPageCache().get(REF_MAX_QUANTITY);
        if (StringUtils.isBlank(refMaxQuantity)) {
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("BASEDATA_REFERENCING_PROPERTY ", new DistributeCacheHAPolicy(true, true));
            refMaxQuantity = (String) cache.get(CacheKeyUtil.getAcctId() + ".refMaxQuantity");
        }
        if (StringUtils.isNotBlank(refMaxQuantity)) {
            // A configured value that is not numeric makes parseInt throw a NumberFormatException.
            return Integer.parseInt(refMaxQuantity);
        }
        return 50;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // declined: return the current selection without the control fields
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            // Marks the page as cancelled and calls returnData again, which then skips both checks
            // and returns the grid as it is.
            getView().getPageCache().put("isCancel", "true");
            this.returnData();
            return;
        }
        // The custom value is the JSON list of tree nodes that isShowConfirm passed to the confirm
        // box.
        String value = messageBoxClosedEvent.getCustomVaule();
        if (StringUtils.isBlank(value))
            return;
        List<TreeNode> addNodes = SerializationUtils.fromJsonStringToList(value, TreeNode.class);
        if (!CollectionUtils.isEmpty(addNodes)) {
            List<String> checkNodes = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(CHECK_NODES), List.class);
            // The nodes to add are checked against the limit together with those already checked;
            // if the total is too high, nothing is added and the added-nodes cache stays.
            if (refQuantityExceedsLimit(addNodes.size() + checkNodes.size())) {
                return;
            }
            // Each offered node gets a grid row and is recorded as checked, then the tree checks
            // them all. The form stays open, so the user presses OK again to return the data.
            for (TreeNode checkNode : addNodes) {
                int row = this.getModel().createNewEntryRow(F_TARGET_PROPS);
                this.getModel().setValue("ftname", checkNode.getId(), row);
                this.getModel().setValue("ftdisplayname", checkNode.getText(), row);
                checkNodes.add(checkNode.getId());
            }
            TreeView treeView = getView().getControl(FIELDTREE);
            treeView.checkNodes(addNodes);
            getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodes));
            this.getView().updateView(F_TARGET_PROPS);
        }
        // Clearing the session's added nodes means the next OK click does not raise the same
        // confirm box again.
        getPageCache().remove(CURRENT_ADD_NODES);
    }

    /**
     * @return true when a confirm box for missing control fields was shown
     */
    private boolean isShowConfirm() {
        String addNodeStr = getPageCache().get(CURRENT_ADD_NODES);
        String entityNumber = getPageCache().get("entityNumber");
        // Without nodes added in this session, or without the entity number, no confirm is needed.
        if (StringUtils.isBlank(addNodeStr) || StringUtils.isBlank(entityNumber)) {
            return false;
        }
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE), TreeNode.class);
        List<String> checkNodes = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(CHECK_NODES), List.class);
        Map<String, String> addNodes = (Map<String, String>) SerializationUtils.fromJsonString(addNodeStr, Map.class);
        Map<String, TreeNode> needAddNodes = new HashMap<>(addNodes.size());
        Set<String> needAddControlFiled = new HashSet<>(addNodes.size());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Only decimal fields that have a control field are inspected; the node text is collected
        // for the message only when that control field still has unchecked nodes to offer.
        for (Map.Entry<String, String> node : addNodes.entrySet()) {
            Tuple<DynamicProperty, String> controlField = getControlField(node.getKey(), entityType);
            if (controlField != null) {
                boolean isAdd = addControlNodes(root, checkNodes, needAddNodes, controlField);
                if (isAdd) {
                    needAddControlFiled.add(node.getValue());
                }
            }
        }
        // Both collections are tested, although each text is added only when at least one node was
        // queued.
        if (CollectionUtils.isEmpty(needAddControlFiled) || CollectionUtils.isEmpty(needAddNodes)) {
            return false;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("addControlProp", this);
        // The collected texts are joined with "/" into the message, and the nodes to add travel as
        // JSON in the custom value that confirmCallBack reads.
        this.getView().showConfirm(String.format(ResManager.loadKDString("\u4e3a\u4fdd\u8bc1{%s}\u6b63\u786e\u663e\u793a\u6e90\u5355\u7cbe\u5ea6\uff0c\u5efa\u8bae\u52fe\u9009\u5173\u8054\u5b57\u6bb5\uff0c\u662f\u5426\u786e\u8ba4\u52fe\u9009\uff1f", "RefPropsEdit_3", "bos-designer-plugin", new Object[0]),
                        StringUtils.join(needAddControlFiled.toArray(), "/")),
                null, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null,
                SerializationUtils.toJsonString(needAddNodes.values()));
        return true;
    }

    /**
     * @return true and shows an error when the total is above the allowed maximum
     */
    private boolean refQuantityExceedsLimit(int total) {
        boolean verifyRefQuantity = !StringUtils.equals("false", getPageCache().get(VERIFY_REF_QUANTITY));
        if (verifyRefQuantity) {
            int refMaxQuantity = getRefMaxQuantity();
            if (total > refMaxQuantity) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u5f53\u524d\u9009\u62e9\u7684\u5f15\u7528\u5c5e\u6027\u6570\u91cf\u8d85\u8fc7%s\u4e2a\uff0c\u8bf7\u51cf\u5c11\u5f15\u7528\u5b57\u6bb5\u540e\u91cd\u8bd5\u3002", "RefPropsEdit_1", "bos-designer-plugin", new Object[0]), refMaxQuantity));
                return true;
            }
        }
        return false;
    }

    /**
     * Control field of a decimal property, with its node id in the reference tree.
     */
    private Tuple<DynamicProperty, String> getControlField(String id, MainEntityType entityType) {
        // The node id is split on dots. One segment is a decimal field of the entity itself; two
        // segments are a base data field followed by a property of that base data. Any other count
        // returns null.
        String[] split = id.split("\\.");
        DynamicProperty property = entityType.getProperty(split[0]);
        // either a field of the entity itself or a field of a referenced base data
        if (split.length == 1 && property instanceof DecimalProp) {
            DynamicProperty controlProperty = getControlProp(property, entityType);
            if (controlProperty != null) {
                // For a direct field, the control field's node id is just the control property
                // name.
                return new Tuple(controlProperty, controlProperty.getName());
            }
        } else if (split.length == 2) {
            IDataEntityType complexType = null;
            if (property instanceof BasedataProp) {
                complexType = ((BasedataProp) property).getComplexType();
            } else if (property instanceof MulBasedataProp) {
                complexType = ((MulBasedataProp) property).getComplexType();
            }
            if (complexType instanceof BasedataEntityType) {
                BasedataEntityType basedataEntityType = (BasedataEntityType) complexType;
                // For example, id "bd.amount", where amount's control property is named
                // "currency", yields the currency property with node id "bd.currency".
                DynamicProperty controlProperty = getControlProp(basedataEntityType.getProperty(split[1]), (BasedataEntityType) complexType);
                if (controlProperty != null) {
                    return new Tuple(controlProperty, String.format("%s.%s",split[0],controlProperty.getName()));
                }
            }
        }
        return null;
    }

    /**
     * Returns null unless the property is a DecimalProp with a non-blank control property name;
     * the name is looked up in the given entity type.
     */
    private DynamicProperty getControlProp(IDataEntityProperty property, MainEntityType entityType) {
        DynamicProperty controlProperty = null;
        if (property instanceof DecimalProp) {
            DecimalProp decimalProp = (DecimalProp) property;
            if (StringUtils.isNotBlank(decimalProp.getControlPropName())) {
                controlProperty = entityType.getProperty(decimalProp.getControlPropName());
            }
        }
        return controlProperty;
    }

    /**
     * Collects the unchecked precision nodes of a currency or unit control field.
     * @return true when at least one node was collected
     */
    private boolean addControlNodes(TreeNode root, List<String> checkNodes, Map<String, TreeNode> needAddNodes, Tuple<DynamicProperty, String> controlProp) {
        boolean isNeedAdd = false;
        // For a currency control field, children whose ids contain amtprecision, priceprecision or
        // sign are offered.
        if (controlProp.item1 instanceof CurrencyProp) {
            TreeNode treeNode = root.getTreeNode(controlProp.item2, 16);
            for (TreeNode child : treeNode.getChildren()) {
                // Children that are already checked or already queued are skipped. Because
                // needAddNodes is shared across calls, a control field used by two decimal fields
                // is queued once, and the second call returns false.
                if (!checkNodes.contains(child.getId()) && !needAddNodes.containsKey(child.getId())
                        && (child.getId().contains("amtprecision") || child.getId().contains("priceprecision")
                            || child.getId().contains("sign"))){
                    needAddNodes.put(child.getId(), child);
                    isNeedAdd = true;
                }
            }
        } else if (controlProp.item1 instanceof UnitProp) {
            TreeNode treeNode = root.getTreeNode(controlProp.item2, 16);
            for (TreeNode child : treeNode.getChildren()) {
                if (!checkNodes.contains(child.getId()) && !needAddNodes.containsKey(child.getId())
                && (child.getId().contains("precision") || child.getId().contains("precisionaccount")
                        || child.getId().contains("conversiontype"))){
                    needAddNodes.put(child.getId(), child);
                    isNeedAdd = true;
                }
            }
        }
        return isNeedAdd;
    }
}
