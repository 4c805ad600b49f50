/*
 * Lets the user pick filter fields from a field tree and mirrors each pick as a row in an entry
 * grid, then returns those rows to the parent view. afterCreateNewData builds the tree from the
 * "schemefilter" custom param, prunes and optionally narrows its items, and pre-checks and lists
 * the initial fields. The tree and the checked ids are stored as JSON in the page cache under
 * FIELD_TREE and CHECK_NODES. treeNodeCheck and delete keep grid rows and tree checks in step and
 * rewrite the cached checked ids after each change, so the next check event can diff against them.
 * save turns each grid row into a map and hands the list back under the BatchSetFilter property
 * name before closing.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.filter.SchemeFilterColumnAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class BatchSetfilterPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeCheckListener{
    private static final String ITEMS = "Items";
    private static final String FIELD_TREE = "FieldTree";
    private static final String CHECK_NODES = "checkNodes";
    private static final String FTNAME = "ftname";
    private static final String FT_DISPLAY_NAME = "ftdisplayname";
    private static final String TEXT_FIELD = "textfield";

    /**
     * Key of the entry grid whose rows hold the chosen fields; every grid read and write in this
     * class goes through it.
     */
    private String entryKey = "ftargetprops";
    private String treeKey = "fieldtree";

    /**
     * Wires the three buttons to click, the grid to the row-click handlers and the tree to
     * treeNodeCheck; the later handlers only fire once these listeners are registered here.
     */
    @Override
    public void initialize() {
        Button button = (Button) getControl("fsubmit");
        button.addClickListener(this);
        button = (Button) getControl("fcancel");
        button.addClickListener(this);
        button = (Button) getControl("btnremove");
        button.addClickListener(this);

        EntryGrid grid = (EntryGrid) getControl(entryKey);
        grid.addRowClickListener(this);

        TreeView fieldtree = (TreeView) this.getView().getControl(treeKey);
        fieldtree.addTreeNodeCheckListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Button button = (Button) evt.getSource();
        // Keys are lowercased with the English locale, so a key that differs only in case still
        // matches; any other button is ignored.
        switch (button.getKey().toLowerCase(Locale.ENGLISH)) {
        case "fsubmit":
            save();
            break;
        case "fcancel":
            this.getView().close();
            break;
        case "btnremove":
            delete();
            break;
        default:
            break;
        }
    }

    /**
     * Flattens the item tree. Entity nodes are not kept themselves; their Items are filtered
     * recursively and merged. A leaf is kept only if its lowercased DataType is in fieldTypes, and
     * base-data leaves are dropped when isNeedBaseData is false. An empty fieldTypes yields an
     * empty list. Example: with fieldTypes ["text"], a leaf with DataType "Text" is kept; a leaf
     * with no DataType becomes "" and is kept only if "" is listed.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> filterItems(List<Map<String, Object>> items, List<String> fieldTypes, boolean isNeedBaseData) {
        List<Map<String, Object>> newItems = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : items) {
            // Every item must carry a Type, since it is converted with toString before the
            // comparison.
            if ("Entity".equalsIgnoreCase(item.get("Type").toString())) {
                newItems.addAll(this.filterItems((List<Map<String, Object>>) item.get(ITEMS), fieldTypes, isNeedBaseData));
            } else {
            	boolean isBaseData = false;
            	if (item.get("IsBaseData") != null) {
            		isBaseData = (Boolean) item.get("IsBaseData");
            	}
            	if (!isNeedBaseData && isBaseData ) {
            		continue;
            	}
                String dataType = "";
                if (item.get("DataType") != null) {
                    dataType = item.get("DataType").toString();
                }
                if (!fieldTypes.isEmpty()) {
                    if (fieldTypes.contains(dataType.toLowerCase())) {
                        newItems.add(item);
                    }
                }
            }
        }
        return newItems;
    }

    @SuppressWarnings("unchecked")
	@Override
    public void afterCreateNewData(EventObject e) {
        // With no "schemefilter" param, or an empty one, no tree is built and the grid stays as it
        // is.
        Map<String, Object> fieldTree = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("schemefilter");
        if (fieldTree == null || fieldTree.isEmpty()) {
            return;
        }

        // fieldItems is the same list stored under Items, so the removeIf calls below change
        // fieldTree in place; the later put is only needed when a new list replaces it.
        List<Map<String, Object>> fieldItems = (List<Map<String, Object>>) fieldTree.get(ITEMS);

        //过滤掉加密字段
        fieldItems.removeIf(item -> Boolean.TRUE.equals(item.get("Encrypt")));
        //过滤流水号字段
        fieldItems.removeIf(item -> "EntitySeq".equals(item.get("SeqType")));

        boolean fromProFormDesign = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
        // 列表设计器字段配置去重
        if (fromProFormDesign && !fieldItems.isEmpty()) {
            Map<Object, Map<String, Object>> fieldItemMaps = new LinkedHashMap<>();
            // put returns null only the first time an Id is seen, so the first item per Id is kept
            // and later ones are dropped. Example: Ids a, b, a give a, b.
            fieldItems = fieldItems.stream().filter(t -> fieldItemMaps.put(t.get("Id"), t) == null).collect(Collectors.toList());
        }

        String fieldtype = (String) this.getView().getFormShowParameter().getCustomParam("fieldtype");

        // A fieldtype param narrows the tree to flattened leaves of that one type, with base data
        // excluded; without it, the deduplicated list is stored only for the designer case.
        if (fieldtype != null) {
            List<String> fieldTypes = new ArrayList<String>();
            fieldTypes.add(fieldtype);
            fieldTree.put(ITEMS, filterItems(fieldItems, fieldTypes, false));
        } else if (fromProFormDesign) {
            fieldTree.put(ITEMS, fieldItems);
        }

        TreeView tree = (TreeView) this.getView().getControl(FIELD_TREE);
        // Node ids come from Id, text from Name and children from Items; the root's parent id is
        // "".
        TreeNode root = TreeNode.Parse("", fieldTree, "Id", "Name", ITEMS);
        root.setIsOpened(true);
        tree.addNode(root);

        Object value = this.getView().getFormShowParameter().getCustomParams().get("context");
        List<Map<String, Object>> obj = (List<Map<String,Object>>) value;
        // createIndex is called before initBatchSetFilter looks items up with getItem.
        FormMetadata formMetadata =  FormMetadataUtil.getFormMetadata(obj);
        formMetadata.createIndex();

        List<String> checkNodeIds = new ArrayList<String>();
        List<TreeNode> checkNodes = new ArrayList<TreeNode>();
        List<String> items = new ArrayList<String>();

        String formId = (String) this.getView().getFormShowParameter().getCustomParam("formid");
        String fields = (String) this.getView().getFormShowParameter().getCustomParam("fields");
        // Only for bos_comparetypeconfig, the comma-separated fields param seeds the initial list,
        // e.g. "a,b" gives [a, b].
        if("bos_comparetypeconfig".equals(formId) && fields != null) {
            items.addAll(Arrays.asList(fields.split(",")));
        }
        items = this.initBatchSetFilter(root, formMetadata ,checkNodeIds, checkNodes,items,formId);

        tree.checkNodes(checkNodes);

        // Later events rebuild the tree and the last checked ids from these JSON copies.
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));

        IDataModel model = this.getModel();
        model.deleteEntryData(entryKey);
        for (String name : items) {
            // Names with no node in the tree get no row. Each row stores the node id in both
            // FTNAME and TEXT_FIELD and the node text as its display name.
            TreeNode node = root.getTreeNode(name, 16);
            if (node != null) {
                int rowindex = model.createNewEntryRow(entryKey);
                model.setValue(FTNAME, node.getId(), rowindex);
                model.setValue(FT_DISPLAY_NAME, node.getText(), rowindex);
                model.setValue(TEXT_FIELD, node.getId(), rowindex);
            }
        }
    }

    /**
     * 整理初始字段列表：补充高级过滤列表字段、去重，并收集需勾选的树节点
     */
    private List<String> initBatchSetFilter(TreeNode root, FormMetadata formMetadata, List<String> checkNodeIds, List<TreeNode> checkNodes, List<String> items,String formId) {
        //初始化返回列表
        List<String> newItems =new ArrayList<String>();
        // Works on a copy, so the caller's list is left unchanged while duplicates are removed
        // from newItems.
        newItems.addAll(items);

        //业务表单【ide_batchsetfilter】高级过滤条件会带出业务表单上选中的高级过滤列表字段
        if("ide_batchsetfilter".equals(formId)) {
            ControlAp<?> controlAp = formMetadata.getItem("schemefilterview");
            if(StringUtils.isNotBlank(controlAp)) {
                SchemeFilterViewAp sFilterViewAp = (SchemeFilterViewAp) controlAp;
                List<ControlAp<?>> viewItems = sFilterViewAp.getItems();
                for(ControlAp<?> columnAp : viewItems) {
                    if(columnAp instanceof SchemeFilterColumnAp) {
                        newItems.add(((SchemeFilterColumnAp)columnAp).getFieldName());
                    }
                }
            }
        }

        //去除重复的记录
        Map<String,Boolean> repeatMap = new HashMap<>();
        // Keeps the first occurrence of each id and removes later ones through the iterator, e.g.
        // [a, b, a] becomes [a, b]. Ids with no tree node stay in the returned list but are not
        // checked.
        for(Iterator<String> iterator = newItems.iterator();iterator.hasNext();) {
            String nodeId = iterator.next();
            if(repeatMap.get(nodeId)==null) {
                repeatMap.put(nodeId, true);
                TreeNode treeNode = root.getTreeNode(nodeId, 16);
                if (nodeId != null && treeNode != null) {
                    checkNodeIds.add(nodeId);
                    checkNodes.add(treeNode);
                }
            }else {
                iterator.remove();
            }
        }

        return newItems;
    }

    /**
     * 保存并退出界面
     */
    private void save() {
        // Each grid row becomes a map of Name, TextField and Id with the fixed Value
        // "seniorfilter"; itemId and metaType are passed through from the custom params.
        List<Map<String, Object>> paras = new ArrayList<Map<String, Object>>();
        List<DynamicObject> listCloseField = this.getModel().getEntryEntity(entryKey);
        Map<String, Object> para = new HashMap<String, Object>();
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", "BatchSetFilter");
        Map<String, Object> tmp = null;
        for (DynamicObject map : listCloseField) {
            tmp = new HashMap<String, Object>();
            tmp.put("Name", map.get(FT_DISPLAY_NAME));
            tmp.put("TextField", map.get(FTNAME));
            tmp.put("Id", map.get(TEXT_FIELD));
            tmp.put("Value", "seniorfilter");
            paras.add(tmp);
        }
        para.put("value", paras);
        // Data is handed to the parent before the view closes.
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // The root comes from the page cache because the tree control holds only its state here.
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
        TreeView tree = (TreeView) this.getView().getControl(FIELD_TREE);
        // Holds every checked id after this event, not just the one that changed.
        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
        List<String> checkNodes = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES), List.class);

        IDataModel model = this.getModel();
        if (evt.getChecked()) {
            // On a check, removing the previously checked ids leaves only the new ones. Example:
            // cached [a], current [a, b] leaves [b], so one row for b is added. If the cache was
            // non-empty and nothing was removed, no rows are added.
            if (checkNodes.isEmpty() || currChecks.removeAll(checkNodes)) {
                for (String id : currChecks) {
                    TreeNode node = root.getTreeNode(id, 16);
                    // Only leaf nodes become rows, so checking a parent adds rows for those of its
                    // leaves that are now checked and were not before.
                    if (node != null && node.getChildren() == null) {
                        int row = model.createNewEntryRow(entryKey);
                        model.setValue(FTNAME, node.getId(), row);
                        model.setValue(FT_DISPLAY_NAME, node.getText(), row);
                        model.setValue(TEXT_FIELD, node.getId(), row);
                    }
                }
            }
        } else if (!currChecks.isEmpty()) {
            // On an uncheck, every row whose TEXT_FIELD is no longer checked is deleted; scanning
            // from the last row gives descending indexes.
            int entryRowCount = model.getEntryRowCount(entryKey);
            List<Integer> removeIndexList = new ArrayList<>();
            for (int i = entryRowCount - 1; i >= 0; i--) {
                if (!currChecks.contains(model.getValue(TEXT_FIELD, i))) {
                    removeIndexList.add(i);
                }
            }
            int[] rows = new int[removeIndexList.size()];
            int i = 0;
            for (Integer integer : removeIndexList) {
                rows[i++] = integer;
            }
            model.deleteEntryRows(entryKey, rows);
        } else if (!checkNodes.isEmpty()) {
            model.deleteEntryData(entryKey);
        }
        // Runs on every event so the next diff starts from the current tree state.
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    /**
     * A double-click on the grid removes the selected rows, just like the remove button.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (entryKey.equals(source.getKey())) {
            delete();
        }
    }

    /**
     * Removes the selected grid rows and unchecks their tree nodes, then refreshes the cached
     * checked ids; with no selection it shows a tip and stops.
     */
    private void delete() {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(entryKey);
        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择移除的行。", "BatchSetfilterPlugin_0", "bos-designer-plugin", new Object[0]));
            return;
        }
        IDataModel model = this.getModel();
        List<String> nodeIds = new ArrayList<>();
        // Ids are read before deleteEntryRows, since the row indexes no longer match afterwards;
        // negative indexes are skipped here.
        for (int row : rows) {
            if (row >= 0) {
                nodeIds.add((String) model.getValue(TEXT_FIELD, row));
            }
        }
        model.deleteEntryRows(entryKey, rows);
        TreeView tree = (TreeView) this.getView().getControl(FIELD_TREE);
        tree.uncheckNodes(nodeIds);
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }
}
