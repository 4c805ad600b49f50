/*
 * Shows an entity's list fields as a tree in a designer property dialog and returns the chosen
 * field to the parent form. afterCreateNewData picks the entity either from the "context"
 * parameter or from "entityId", can filter the fields by data type, and builds the tree with
 * Parse. It caches the tree's JSON and the field type in the page cache. returnData, which runs on
 * double-click, reads that cache: in multi-select mode it returns the checked node ids, otherwise
 * postReturnData returns the focused field plus its Name, a unique Key, type, show style and
 * sequence type. The tree must be built before returnData runs, because addFieldListToModel is the
 * only place that fills the cache it reads.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.metadata.dao.EntityMetadataUtil;

/**
 * Registers itself as the listener of its own tree in initialize; single clicks do nothing and a
 * double click confirms the selection.
 */
public class ListFieldIdPlugin extends AbstractPropertyPlugin implements TreeNodeClickListener {

    private static final String IS_NEED_BASE_DATA = "isNeedBaseData";
    private static final String IS_NEED_SEQ = "isNeedSeq";
    private static final String CHECKED_FIELDS = "checkedFields";
    /**
     * Used both to split the checkedFields parameter and to join the multi-select result.
     */
    private static final String SEPARATOR = ",";
    private static final String BILL_LIST_AP = "BillListAp";
    private static final String NODE_ID_KEY = "id";
    private static final String ORG_VALUE = "orgValue";
    private static final String TYPE_KEY = "Type";
    private static final String CARD = "Card";
    private static final String SEQ_TYPE_KEY = "SeqType";
    private static final String FIELD_TYPES = "fieldTypes";
    private static final String FIELD_TREE_CONTROL = "fieldtree";
    private static final String ITEMS_KEY = "Items";
    private static final String ITEM_TYPE_KEY = "_Type_";
    private static final String ITEM_ID = "itemId";
    private static final String IS_MULTI = "isMulti";
    /**
     * Page-cache key for the serialized tree; returnData and postReturnData deserialize it to
     * reach each node's field data.
     */
    private static final String FIELD_TREE = "FieldTree";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String VALUE = "value";
    private static final String SHOW_STYLE = "ShowStyle";
    private static final String ALIAS = "alias";
    private static final String NAME = "Name";
    private static final String KEY = "Key";

    @Override
    public void initialize() {
        super.initialize();
        TreeView treeView = this.getControl(FIELD_TREE_CONTROL);
        // Without this registration treeNodeDoubleClick never fires, so the dialog could not
        // return a value on double-click.
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * Flattens the list while filtering: an item of Type "Entity" is not kept itself; its Items
     * are filtered recursively and added in its place. Any other item is kept only when fieldTypes
     * is non-empty and contains its lower-cased DataType, so an empty fieldTypes gives an empty
     * list. Items with IsBaseData true, which must be a Boolean, are dropped when isNeedBaseData
     * is false.
     */
    private List<Map<String, Object>> filterItems(List<Map<String, Object>> items, List<String> fieldTypes, boolean isNeedBaseData) {
        // 过滤符合条件的字段列表
        List<Map<String, Object>> newItems = new ArrayList<>(10);
        for(Map<String, Object> item : items) {
            if(item.get(TYPE_KEY) != null && "Entity".equalsIgnoreCase(item.get(TYPE_KEY).toString())){
                newItems.addAll(filterItems((List<Map<String, Object>>) item.get(ITEMS_KEY), fieldTypes, isNeedBaseData));
                continue;
            }
            boolean isBaseData = false;
            if(item.get("IsBaseData") != null) {
                isBaseData = (boolean) item.get("IsBaseData");
            }
            if(!isNeedBaseData && isBaseData) {
                // 不需要基础资料时跳过基础资料字段
                continue;
            }

            // A missing DataType becomes "", which matches only if "" was passed as a field type.
            String dataType = "";
            if (item.get("DataType") != null) {
                dataType = item.get("DataType").toString();
            }
            if(!fieldTypes.isEmpty() && fieldTypes.contains(dataType.toLowerCase())) {
                newItems.add(item);
            }
        }
        return newItems;
    }

    /**
     * Replaces the Items of fields in place, using fieldTypes and isNeedBaseData from the custom
     * params. This happens only when fieldTypes is non-empty; without fieldTypes the filtered
     * result is discarded and the tree keeps every field, base data included.
     */
    private void filterFields(Map<String, Object> fields) {
        // 过滤字段列表
        List<Map<String, Object>> items = (List<Map<String, Object>>) fields.get(ITEMS_KEY);
        List<String> fieldTypes = new ArrayList<>(10);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get(FIELD_TYPES) != null) {
            fieldTypes = (List<String>) customParams.get(FIELD_TYPES);
        }
        // 将所有字段类型转为小写
        List<String> lowerCaseFieldTypes = new ArrayList<>(10);
        for(String fieldType : fieldTypes) {
            lowerCaseFieldTypes.add(fieldType.toLowerCase());
        }

        // Defaults to true, so base data stays unless the caller passes false.
        boolean isNeedBaseData = true;
        if(customParams.get(IS_NEED_BASE_DATA) != null) {
            isNeedBaseData = (boolean) customParams.get(IS_NEED_BASE_DATA);
        }

        List<Map<String, Object>> newItems = this.filterItems(items, lowerCaseFieldTypes, isNeedBaseData);

        if(!fieldTypes.isEmpty()) {
            // 当传入了字段类型时，将过滤后的字段替换原有字段
            fields.put(ITEMS_KEY, newItems);
        }

    }

    /**
     * In the context branch, context[0] is the list of designer items and the first map of
     * context[1] supplies the _Type_ used as the field type. With a non-blank "type" parameter the
     * tree is built directly from those items. Otherwise the entity is resolved from the selected
     * item. If there is no context, or no entity id is found, it falls back to the entityId
     * parameter.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("context");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // Stays true unless the parameter is present and false; it is passed on to getListFields.
        boolean isNeedSeq = true;
        if(customParams.get(IS_NEED_SEQ) != null) {
            if(!(boolean) customParams.get(IS_NEED_SEQ)) {
                isNeedSeq = false;
            }
        }

        if (contextList != null) {
            List<Map<String, Object>> items = contextList.get(0);
            String type = (String) customParams.get("type");
            String fieldType = (String) contextList.get(1).get(0).get(ITEM_TYPE_KEY);
            Map<String, Object> itemMap = new HashMap<>(items.size());
            for (Map<String, Object> item : items) {
                itemMap.put((String) item.get("Id"), item);
            }
            if (!StringUtils.isBlank(type)) {
                addFieldListToModel(EntityMetadataUtil.getFieldlist(items), fieldType);
                return;
            } else {
                // 该ID为选中的列表项Id
                String itemId = (String) customParams.get(ITEM_ID);
                // Returns without building a tree, so the entityId fallback is skipped and the
                // page cache stays empty.
                if (itemId == null) {
                    return;
                }
                String entityId;
                // For base-data filter columns, the entity comes from BaseEntityId of the
                // context's type item instead of from walking up to the list.
                if("CommonBaseDataFilterColumnAp".equals(fieldType) || "SchemeBaseDataFilterColumnAp".equals(fieldType)) {
                    entityId = (contextList.get(1).get(0).get("BaseEntityId")).toString();
                } else {
                    entityId = this.getEntityId(itemId, itemMap);
                }
                // A null entity id drops through to doWithNullContextList below.
                if (entityId != null) {
                    Map<String, Object> fields = EntityMetadataUtil.getListFields(entityId,isNeedSeq);
                    this.filterFields(fields);
                    addFieldListToModel(fields, fieldType);
                    // Multi-select is set up only here and in the fallback; the "type" branch
                    // returns before reaching it.
                    setTreeNodeMultiSelect(customParams, entityId);
                    return;
                }
            }

        }
        doWithNullContextList(isNeedSeq, customParams);
    }

    /**
     * Builds a tree only when an entityId parameter is present, and caches a null field type.
     * Multi-select is applied even without an entity, in which case checked nodes get a null
     * parent id.
     */
    private void doWithNullContextList(boolean isNeedSeq, Map<String, Object> customParams){
        // 从参数中获取实体并加载其列表字段
        String entityId = (String) customParams.get("entityId");
        if (entityId != null) {
            Map<String, Object> fields = EntityMetadataUtil.getListFields(entityId,isNeedSeq);
            this.filterFields(fields);
            addFieldListToModel(fields, null);
        }
        setTreeNodeMultiSelect(customParams, entityId);
    }

    /**
     * Acts only when isMulti is true. checkedFields is a comma-separated list of field ids: "a,b"
     * checks nodes "a" and "b" under the entity id. Ids are used verbatim, so "a" matches the
     * first occurrence, which Parse leaves unsuffixed, and not "a$1".
     */
    private void setTreeNodeMultiSelect(Map<String, Object> customParams, String entityId) {
        if(customParams.get(IS_MULTI) != null && (boolean) customParams.get(IS_MULTI)) {
            // 如果是多选，勾选对应的字段
            TreeView treeView = this.getControl(FIELD_TREE_CONTROL);
            treeView.setMulti(true);
            if(customParams.get(CHECKED_FIELDS) == null) {
                return;
            }
            String checkFields = customParams.get(CHECKED_FIELDS).toString();
            for(String checkField : checkFields.split(SEPARATOR)) {
                treeView.checkNode(new TreeNode(entityId, checkField, checkField));
            }
        }
    }

    /**
     * existIds is created fresh on each call, so duplicate counters restart for each tree. The
     * root gets parent id "", which returnData uses to recognize it.
     */
    private void addFieldListToModel(Map<String, Object> fields, String fieldType) {
        Map<String, Integer> existIds = new HashMap<>(10);
        TreeNode root = this.Parse("", fields, "Id", NAME, ITEMS_KEY, existIds);
        root.setIsOpened(true);
        TreeView treeView = this.getControl(FIELD_TREE_CONTROL);
        treeView.addNode(root);
        // Both cache entries are read back when data is returned; fieldType is null when the tree
        // comes from the fallback path.
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
        this.getPageCache().put("FieldType", fieldType);
    }

    /**
     * Builds TreeNodes recursively from nested maps and keeps each map as the node's data, so
     * postReturnData can read Name, Type and similar fields. Ids are made unique across the whole
     * tree: the first occurrence keeps its id and later ones get "$" and a counter, so three
     * fields with id "a" become "a", "a$1" and "a$2". Callers split on "$" to recover the field
     * id.
     */
    private TreeNode Parse(String rootParentId, Map<String, Object> map, String idKey, String textKey, String itemsKey, Map<String, Integer> existIds) {
        Object items = map.get(itemsKey);
        String id = (String)map.get(idKey);
        Integer repeat = existIds.get(id);

        if (repeat != null){
            repeat++;
            existIds.put(id, repeat);
            id = String.format("%s$%s", id, repeat);
        }
        else
            existIds.put(id, 0);

        // A node is marked as having children whenever the items key is present, even if the value
        // is not a list or is empty.
        TreeNode root = new TreeNode(rootParentId, id, (String)map.get(textKey), items != null, map);

        if (items instanceof List)
        {
            List<Map<String, Object>> children = (List<Map<String, Object>>)items;

            for (Map<String, Object> item : children) {

                // Each child's parent id is this node's id after any suffix has been added.
                TreeNode node = this.Parse(root.getId(), item, idKey, textKey, itemsKey, existIds);
                root.addChild(node);
            }
        }

        return root;
    }

    /**
     * Walks up the ParentId links until it reaches an item whose _Type_ is BillListAp and returns
     * that item's EntityId. Returns null when an item or its parent is missing from itemMap. A
     * column whose parent is a BillListAp resolves in one step; a deeper item recurses from its
     * parent.
     */
    private String getEntityId(String id, Map<String, Object> itemMap) {
        Map<String, Object> item = (Map<String, Object>) itemMap.get(id);
        if (item == null) {
            return null;
        }
        if (BILL_LIST_AP.equals(item.get(ITEM_TYPE_KEY))) {
            // 找到了对应实体
            return (String) item.get("EntityId");
        }
        // 找父级
        String parentId = (String) item.get("ParentId");
        if (parentId == null) {
            return null;
        }
        Map<String, Object> parentItem = (Map<String, Object>) itemMap.get(parentId);
        if (parentItem == null) {
            return null;
        }
        if (BILL_LIST_AP.equals(parentItem.get(ITEM_TYPE_KEY))) {
            // 找到了对应实体
            return (String) parentItem.get("EntityId");
        }
        return getEntityId((String) parentItem.get("Id"), itemMap);
    }

    /**
     * Every returned parameter carries itemId and metaType, so the parent knows which element to
     * update. propertyName is copied here as well; the extra parameters built in postReturnData
     * replace it with their own property.
     */
    private Map<String, Object> getReturnPara() {
        Map<String, Object> para = new HashMap<>(4);
        para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        para.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
        return para;
    }

    @Override
    protected void returnData() {
        TreeView treeView = this.getControl(FIELD_TREE_CONTROL);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Map<String, Object>> paras = new ArrayList<>();
        // Multi-select mode returns a single parameter built from the selected node ids and closes
        // the dialog.
        if(customParams.get(IS_MULTI) != null && (boolean) customParams.get(IS_MULTI)) {
            TreeView.TreeState treeState = treeView.getTreeState();
            TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);

            boolean isFormDesign = customParams.get("isFormDesign") != null && (boolean) customParams.get("isFormDesign");
            Map<String, Object> para;
            if (isFormDesign) {
                para = getReturnPara();
                Map<String, Object> valueMap = new HashMap<>(16);
                // Only the SummaryFieldIds property gets filled; for any other property the value
                // is an empty map.
                if ("SummaryFieldIds".equals(customParams.get(PROPERTY_NAME))) {
                    createSummaryFieldIds(treeState, root, valueMap, "SummaryFieldIds", "SummaryFieldId");
                }
                para.put(VALUE, valueMap);
            } else {
                List<String> selectedNodeIds = new ArrayList<>(10);
                // Skips the root and strips the "$" suffix. Selecting "root", "a" and "a$1" gives
                // "a,a", because duplicates are not removed.
                for(String selectedNodeId : treeState.getSelectedNodeId()){
                    if(selectedNodeId.equalsIgnoreCase(root.getId())) {
                        continue;
                    }
                    selectedNodeIds.add(selectedNodeId.split("\\$")[0]);
                }
                para = getReturnPara();
                para.put("value", String.join(SEPARATOR, selectedNodeIds));
            }

            paras.add(para);
            this.getView().returnDataToParent(paras);
            this.getView().close();
            return;
        }

        // Single-select mode works from the focused node.
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        // When the root (parent id "") has focus, the method returns without closing, so the
        // dialog stays open.
        if (focusNode != null && "".equals(focusNode.get("parentid"))) {
            return;
        }
        if(focusNode != null && focusNode.containsKey(NODE_ID_KEY)) {
            postReturnData(customParams, paras, focusNode);
        } else {
            // With no usable focus node, an empty list is returned and the dialog closes.
            this.getView().returnDataToParent(paras);
            this.getView().close();
        }
    }

    /**
     * Builds the value as {_Type_: SummaryFieldIds, SummaryFieldIds: [{_Type_: SummaryFieldId,
     * FieldName: id}, ...]}, with one entry for each selected node except the root and the "$"
     * suffix removed.
     */
    private static void createSummaryFieldIds(final TreeView.TreeState treeState, final TreeNode root, final Map<String, Object> valueMap, final String propertyName, final String typeName) {
        valueMap.put(ITEM_TYPE_KEY, propertyName);
        List<Map<String, Object>> summaryFieldIdList = new ArrayList<>(10);
        for(String selectedNodeId : treeState.getSelectedNodeId()) {
            if(selectedNodeId.equalsIgnoreCase(root.getId())) {
                continue;
            }
            Map<String, Object> subValueMap = new HashMap<>(16);
            subValueMap.put(ITEM_TYPE_KEY, typeName);
            subValueMap.put("FieldName", selectedNodeId.split("\\$")[0]);
            summaryFieldIdList.add(subValueMap);
        }
        valueMap.put(propertyName, summaryFieldIdList);
    }

    /**
     * Makes key unique among the Key values of the context items by appending the smallest free
     * number from 1 to 99. "amount", with "amount" and "amount1" already taken, gives "amount2".
     * Returns "" when all 99 are taken, and returns key unchanged when there is no context.
     */
    private String getNewKey(String key) {
        List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("context");
        if (contextList != null) {
            List<Map<String, Object>> items = contextList.get(0);
            Set<String> set = new HashSet<>(16);
            for (Map<String, Object> item : items) {
                set.add((String) item.get(KEY));
            }

            if(set.contains(key)) {
                for(int i = 1; i < 100; i++) {
                    if(!set.contains(key + i)) {
                        return key + i;
                    }
                }
                return "";
            }
        }
        return  key;
    }

    /**
     * Sends the focused field id as the value of the current property. Unless orgValue is true, it
     * then adds parameters that set Name, Key, _Type_, ShowStyle and SeqColumnType on the same
     * item, taken from the node's field data.
     */
    private void postReturnData(Map<String, Object> customParams, List<Map<String, Object>> paras, Map<String, Object> focusNode) {
        // The suffix is removed for the returned value, but the full id is still used below to
        // find the node in the cached tree.
        String focusNodeId = focusNode.get(NODE_ID_KEY).toString().split("\\$")[0];
        Map<String, Object> para = getReturnPara();
        para.put(VALUE, focusNodeId);
        paras.add(para);

        // orgValue true returns only the field id; a non-Boolean orgValue is ignored.
        if(customParams.get(ORG_VALUE) != null && customParams.get(ORG_VALUE) instanceof Boolean) {
            if ((boolean)customParams.get(ORG_VALUE)) {
                this.getView().returnDataToParent(paras);
                this.getView().close();
                return;
            }
        }

        String fieldType = this.getPageCache().get("FieldType");

        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
        // The lookup uses the full suffixed id, because ids in the cached tree are unique only
        // with their suffix.
        TreeNode currentNode = root.getTreeNode((String) focusNode.get(NODE_ID_KEY), 16);
        Map<String, Object> data = (Map<String, Object>) currentNode.getData();
        if (data != null) {
            Map<String, Object> namePara = new HashMap<>(10);
            namePara.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
            namePara.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
            namePara.put(PROPERTY_NAME, NAME);
            namePara.put(VALUE, data.get(NAME));
            namePara.put(ALIAS, data.get("Id"));
            paras.add(namePara);

            // 生成不重复的Key
            String key = getNewKey(focusNodeId);
            // A blank key from getNewKey, returned once the numbers run out, means no Key
            // parameter is sent.
            if(!StringUtils.isBlank(key)) {
                Map<String, Object> keyPara = new HashMap<>(10);
                keyPara.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
                keyPara.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
                keyPara.put(PROPERTY_NAME, KEY);
                keyPara.put(VALUE, key);
                keyPara.put(ALIAS, data.get("Id"));
                paras.add(keyPara);
            }

        }
        // 找数据集对应的Type
        if (data != null && data.containsKey(TYPE_KEY)) {
            para = new HashMap<>(4);
            para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
            para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
            para.put(PROPERTY_NAME, ITEM_TYPE_KEY);

            // Card types keep the prefix: a cached type starting with "Card" and a data Type of
            // "Text" give "CardText"; otherwise the data Type is used as is.
            if(fieldType != null && fieldType.startsWith(CARD)) {
                fieldType = CARD + data.get(TYPE_KEY);
            } else {
                fieldType = (String) data.get(TYPE_KEY);
            }

            para.put(VALUE, fieldType);
            paras.add(para);
        }

        if (data != null && data.containsKey(SHOW_STYLE)) {
            para = new HashMap<>(4);
            para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
            para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
            para.put(PROPERTY_NAME, SHOW_STYLE);
            para.put(VALUE, data.get(SHOW_STYLE));
            paras.add(para);
        }

        if (data != null && data.containsKey(SEQ_TYPE_KEY)) {
            para = new HashMap<>(4);
            para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
            para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
            // The field's SeqType is sent under the property name SeqColumnType.
            para.put(PROPERTY_NAME, "SeqColumnType");
            para.put(VALUE, data.get(SEQ_TYPE_KEY));
            paras.add(para);
        }
        this.getView().returnDataToParent(paras);
        this.getView().close();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {

    }

    /**
     * Double-click is how the dialog confirms; the same returnData handles both single- and
     * multi-select modes.
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent treeNodeEvent) {
        returnData();
    }
}
