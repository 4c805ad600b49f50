/*
 * Provides a rule editor in which the user checks fields in a tree and sets caption and value font
 * size and colours for each checked field in a grid, then returns the result as a JSON config.
 * afterCreateNewData builds the first rows from the checked ids and saved styles the base plugin
 * holds. Later tree check events add or remove rows by comparing the tree's checked ids with the
 * list cached under CHECK_NODES. Choosing "userdefine" in a style column opens a modal format
 * dialog, and closedCallBack writes its result into that row or restores the old value. State
 * passes between events through the page cache and the isCallBack flag, and getOutConfig
 * serializes the rows and cached ids.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.clientrules.RuleTriggerContainer;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.exception.CheckResultInfo;
import kd.bos.metadata.exception.ErrorInfo;

/**
 * 字段属性设置
 */
public class SetFieldFmtPlugin  extends BaseTreeFormPlugin implements IBizRuleEditor, SearchEnterListener {

    /**
     * Key of the entry grid. Each row pairs a field id (controlKey) and caption (namekey) with six
     * style columns, and its row count is what showSelectedCount, entryRows and
     * checkConfigAndReturn read.
     */
    final static String entryKey = "entryentity";
    final static String clearAll = "clearall";
    final static String deleteRow = "deleterow";
    final static String fieldFontSize = "fontSize";
    final static String fieldFontColor = "foreColor";
    final static String fieldBackColor = "backgroundColor";
    private static final String SERVICE_TYPE = "serviceType";
    private static final String FIELD_TREE = "fieldTree";
    final static String nameKey = "namekey";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String CONTEXT = "context";
    private static final String BACKGROUND_COLOR = "BackgroundColor";
    private static final String FORE_COLOR = "ForeColor";
    /**
     * Page cache key for the JSON list of node ids the tree had checked after the last change.
     * selectTreeNode compares against it to find what was just checked or unchecked, and
     * getOutConfig turns it into the "Fields" list.
     */
    private static final String CHECK_NODES = "checkNodes";
    private static final String ROW_INDEX = "rowIndex";
    /**
     * Page cache key for a map of old value, row index and property name, written before the
     * format dialog opens and read back if the dialog closes without data.
     */
    private static final String OLD_VALUE = "oldValue";
    /**
     * Set by closedCallBack while it writes the dialog's values into a row, so propertyChanged
     * ignores those writes instead of handling them as a new user choice.
     */
    private boolean isCallBack = false;
    private static final String CONTROLID = "controlKey";
    /**
     * The three Value* constants serve both as model column keys and as keys of the style maps
     * read in afterCreateNewData.
     */
    private static final String VALUE_FONTSIZE = "ValueFontSize";
    private static final String VALUE_FORECOLOR = "ValueForeColor";
    private static final String VALUE_BACKGROUNDCOLOR = "ValueBackgroundColor";
    private static final String SEARCH_AP = "searchap";

    /**
     * Counts entry rows, not checked nodes, so checked parent nodes and the bill node, which never
     * get a row, are not included.
     */
    private void showSelectedCount(){
        int count = this.getModel().getEntryRowCount(entryKey);
        Label countLabel = getControl("selectedcount");
        countLabel.setText(String.format(ResManager.loadKDString("已选（%d）项","DisplayStyleSetPlugin_6", BOS_DESIGNER_PLUGIN),count));
    }

    @Override
    public void initialize() {
        super.initialize();

        // Binds the clear-all and delete-row buttons to click, and Enter in the search box to
        // search.
        this.addClickListeners(clearAll, deleteRow);

        Search searchEdit = this.getControl("searchap");
        searchEdit.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView tree = getView().getControl("treeviewap");
        // The first map of the caller's context supplies the bill key, whose tree node is never
        // given a row. The context is also cached as JSON.
        List<Map<String, Object>> formContext = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        this.getPageCache().put("context", SerializationUtils.toJsonString(formContext));
        String serviceTypeId = (String) this.getView().getFormShowParameter().getCustomParams().get("serviceTypeId");
        // The value columns are hidden, yet they are still filled from the saved styles and
        // exported by entryRows.
        getView().setVisible(false,new String[]{"valuefontsize","valueforecolor","valuebackgroundcolor"});
        String billKey = (String) formContext.get(0).get("Key");
        this.getPageCache().put("billKey", billKey);
        IDataModel model = getModel();
        // The grid is emptied first, so only rows built from checkNodeIds remain.
        model.deleteEntryData(entryKey);
        List<ComboItem> bgCombolist = new ArrayList<ComboItem>();
        List<ComboItem> bcCombolist = new ArrayList<ComboItem>();
        List<ComboItem> vbgCombolist = new ArrayList<ComboItem>();
        List<ComboItem> vfcCombolist = new ArrayList<ComboItem>();
        for (String key : this.checkNodeIds) {
           TreeNode node =  root.getTreeNode(key, 16);
            // Only leaf nodes other than the bill node get a row. For example, a checked node with
            // two children gets none, while each checked childless field gets one.
            if (node != null && ((node.getChildren() == null || node.getChildren().isEmpty())) && !node.getId().equals(billKey)) {
                int row = model.createNewEntryRow(entryKey);
                model.setValue(CONTROLID, node.getId(), row);
                model.setValue(nameKey, node.getText(), row);
                //初始化颜色样式
                for(Map<String, Object> map : listMap){
                    if(node.getId().equals(map.get("Id"))){
                        bgCombolist.add(new ComboItem(new LocaleString((String) map.get(BACKGROUND_COLOR)), (String) map.get(BACKGROUND_COLOR)));
                        bcCombolist.add(new ComboItem(new LocaleString((String) map.get(FORE_COLOR)), (String) map.get(FORE_COLOR)));
                        vbgCombolist.add(new ComboItem(new LocaleString((String) map.get(VALUE_BACKGROUNDCOLOR)), (String) map.get(VALUE_BACKGROUNDCOLOR)));
                        vfcCombolist.add(new ComboItem(new LocaleString((String) map.get(VALUE_FORECOLOR)), (String) map.get(VALUE_FORECOLOR)));
                        model.setValue(fieldFontSize, map.get("FontSize"),  row);
                        model.setValue(fieldFontColor, map.get(FORE_COLOR),  row);
                        model.setValue(fieldBackColor, map.get(BACKGROUND_COLOR),  row);
                        model.setValue(VALUE_FONTSIZE, map.get(VALUE_FONTSIZE),  row);
                        model.setValue(VALUE_FORECOLOR, map.get(VALUE_FORECOLOR),  row);
                        model.setValue(VALUE_BACKGROUNDCOLOR, map.get(VALUE_BACKGROUNDCOLOR),  row);
                    }
                }
                // The combo items are reset after each node's colours are collected. A reset replaces
                // the column's whole list, so the lists keep the colours of every node so far and
                // each call adds them all to the items already defined on the property.
                this.resetComboItems(fieldBackColor, bgCombolist);
                this.resetComboItems(fieldFontColor, bcCombolist);
                this.resetComboItems(VALUE_BACKGROUNDCOLOR, vbgCombolist);
                this.resetComboItems(VALUE_FORECOLOR, vfcCombolist);
            }
        }
        // The count label is only filled for service type ids starting with "Set" or "ClientSet".
        if(serviceTypeId.startsWith("Set") || serviceTypeId.startsWith("ClientSet")){
            showSelectedCount();
        }
    }

    @Override
    public void click(EventObject evt) {
        // Both buttons end with the count label refreshed. A click on any other control also
        // reaches that refresh.
        String keyClick = ((Control) evt.getSource()).getKey();
        List<String> list = new ArrayList<String>();
        if (deleteRow.equals(keyClick)) {
            AbstractGrid abstractGrid = this.getControl(entryKey);
            int[] currIndex = abstractGrid.getEntryState().getSelectedRows();
            // With no rows selected, only a tip is shown, and the method returns before the count
            // is refreshed.
            if (currIndex.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的字段行。","DisplayStyleSetPlugin_2", BOS_DESIGNER_PLUGIN));
                return;
            }
            List<String> rowsKey = new ArrayList<>(10);
            for (int i : currIndex) {
                // The field ids are read before the rows are deleted, while the selected indexes
                // still point at these rows.
                String key = (String) this.getModel().getValue(CONTROLID, i);
                rowsKey.add(key);
            }
            // 勾选的节点取消
            TreeView treeView = this.getControl("treeviewap");
            // Unchecking by row id keeps the tree in step with the grid. The checked ids are then
            // re-cached, so the next check event compares against this state.
            treeView.uncheckNodes(rowsKey);
            // 删除数据
            this.getModel().deleteEntryRows(entryKey, currIndex);
            // 缓存选择的
            this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(treeView.getTreeState().getCheckedNodeIds()));
        } else if (clearAll.equalsIgnoreCase(keyClick)) {
            this.getModel().deleteEntryData(entryKey);
            //勾选的树节点清除
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");
            List<String> selectedChecks = tree.getTreeState().getCheckedNodeIds();
            tree.uncheckNodes(selectedChecks);
            // The cache is set to an empty list, so the next check event treats every checked node
            // as new.
            this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(list));
        }
        showSelectedCount();
    }


    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // Passes whether the event checked or unchecked a node. Both cases compare the tree with
        // the cached list rather than using the event's node.
        selectTreeNode(evt.getChecked());
    }

    private void selectTreeNode(boolean select) {
        // The tree is read from the page cache under FIELD_TREE, not from the root field used by
        // afterCreateNewData.
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
        List<String> checkNodes = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES), List.class);
        List<String> selList = new ArrayList<>();
        selList.addAll(currChecks);
        IDataModel model = this.getModel();
        if (select) {
            // 1.点击选择
            if (checkNodes.isEmpty() || selList.removeAll(checkNodes)) {
                currChecks.clear();
                currChecks = selList;
                // 为新勾选的叶子节点新增分录行
                for (String id : currChecks) {
                    TreeNode node = root.getTreeNode(id, 16);
                    String billKey = (String) this.getPageCache().get("billKey");
                    if (node != null && ((node.getChildren() == null || node.getChildren().isEmpty())) && !node.getId().equals(billKey)) {
                        int row = model.createNewEntryRow(entryKey);
                        model.setValue(nameKey, node.getText(), row);
                        model.setValue(CONTROLID, node.getId(), row);
                    }
                }
            }
        } else {
            // 2.点击取消
            if (currChecks.isEmpty() || checkNodes.removeAll(currChecks)) {
                // 把勾选节点为父级的移除
                for (int i = 0; i < checkNodes.size(); i++) {
                    TreeNode node = root.getTreeNode(checkNodes.get(i), 16);
                    if (node != null && node.getChildren() != null && !node.getChildren().isEmpty()) {
                        checkNodes.remove(i);
                    }
                }
                // 获取要删除的行
                List<Integer> rows = new ArrayList<Integer>();
                // Scanning from the last row down collects the indexes in descending order, and
                // they are all deleted in one call.
                for (int i = model.getEntryRowCount(entryKey) - 1; i >= 0; i--) {
                    String id = (String) this.getModel().getValue(CONTROLID, i);
                    if (checkNodes.contains(id)) {
                        rows.add(i);
                    }
                }
                if (!rows.isEmpty()) {
                    model.deleteEntryRows(entryKey, rows.stream().mapToInt(h -> h).toArray());
                }
            }
        }

        // 添加缓存
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
        this.showSelectedCount();
    }

    /**
     * 获取单据体对象
     */
    public List<Map<String, Object>> entryRows(String serviceTypeId) {
        // Builds one style map per row. When the grid is empty, it shows a tip on the parent view
        // and returns an empty list.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        int count = this.getModel().getEntryRowCount(entryKey);
        if (count < 1) {
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("请至少填一行数据。", "DisplayStyleSetPlugin_3", BOS_DESIGNER_PLUGIN));
        } else {
            for (int i = 0; i < count; i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                String id = (String) this.getModel().getValue(CONTROLID, i);
                // The style columns are cast to String, so they are expected to hold string
                // values.
                String fontSize = (String) this.getModel().getValue(fieldFontSize, i);
                String foreColor = (String) this.getModel().getValue(fieldFontColor, i);
                String backColor = (String) this.getModel().getValue(fieldBackColor, i);
                String valueFontSize = (String) this.getModel().getValue(VALUE_FONTSIZE, i);
                String valueForeColor = (String) this.getModel().getValue(VALUE_FORECOLOR, i);
                String valueBackgroundColor = (String) this.getModel().getValue(VALUE_BACKGROUNDCOLOR, i);
                //api样式
                if (serviceTypeId.contains("Field")) {
                    map.put("_Type_", "DisplayStyle");
                }
                map.put("Id", id);
                // These keys match the ones afterCreateNewData reads from the saved style maps, so
                // exported styles can be loaded back the same way.
                map.put("BackgroundColor", backColor);
                map.put("ForeColor", foreColor);
                map.put("FontSize", fontSize);
                map.put("ValueBackgroundColor", valueBackgroundColor);
                map.put("ValueForeColor", valueForeColor);
                map.put("ValueFontSize", valueFontSize);
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Rebuilds the items on the column's control: the property's own items first, then each extra
     * item. Only the control's list is replaced, and the property's items are only read. Example:
     * property [#FFFFFF] plus extra [#FF0000] gives [#FFFFFF, #FF0000].
     */
    private void resetComboItems(String key, List<ComboItem> combolist) {
        ComboProp comboProp = (ComboProp) this.getModel().getProperty(key);
        List<ValueMapItem> items = comboProp.getComboItems();
        ComboEdit comboEdit = this.getControl(key);
        List<ComboItem> newCombolist = new ArrayList<ComboItem>();
        items.forEach((obj) -> {
            ComboItem comboItem = new ComboItem(obj.getName(), obj.getValue());
            newCombolist.add(comboItem);
        });
        combolist.forEach((obj) -> {
            // The duplicate check probes with an item that has an empty caption and the extra's
            // value. Whether that probe matches an existing item depends on ComboItem's equality.
            if (newCombolist.contains(new ComboItem(new LocaleString(""), obj.getValue()))) {
                return;
            }
            ComboItem comboItem = new ComboItem(obj.getCaption(), obj.getValue());
            newCombolist.add(comboItem);
        });
        comboEdit.setComboItems(newCombolist);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is examined, and its new value is cast to
        // String.
        String newValue = (String) e.getChangeSet()[0].getNewValue();
        if (!isCallBack) {
            // Choosing "userdefine" in any column opens the format dialog. The isCallBack guard
            // above keeps the writes made in closedCallBack from reopening it.
            if ("userdefine".equals(newValue)) {
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                if ("null".equals(newValue)) {
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.getOpenStyle().setTargetKey("formrulepanel");
                formShowParameter.setFormId("ide_displayformate");
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "comfirm"));
                formShowParameter.setCustomParam(CONTEXT, customParams.get(CONTEXT));
                // The row index goes to the dialog and comes back in its return data, where
                // closedCallBack removes it to learn which row to update.
                formShowParameter.setCustomParam(ROW_INDEX, rowIndex);
                // Fixed starting values for the dialog's font size and two colours.
                formShowParameter.setCustomParam("fs", 12);
                formShowParameter.setCustomParam("bc", "#FFFFFF");
                formShowParameter.setCustomParam("fc", "#212121");
                formShowParameter.setCustomParam("fromTag", RuleTriggerContainer.BillList);
                Map<String, Object> value = new HashMap<>();
                value.put(OLD_VALUE, e.getChangeSet()[0].getOldValue());
                value.put(ROW_INDEX, rowIndex);
                value.put("propName", e.getProperty().getName());
                // The old value, row and property name are cached before the dialog opens, because
                // closedCallBack needs them to undo the "userdefine" choice when no data comes
                // back.
                this.getPageCache().put(OLD_VALUE, SerializationUtils.toJsonString(value));
                this.getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String retData = (String) e.getReturnData();
        // No return data means the dialog closed without a result, so the property is set back to
        // its old value. String.valueOf turns a missing old value into "null", which is mapped to
        // "" to empty the cell. This path returns without calling super.closedCallBack.
        if (retData == null) {
            String value = this.getPageCache().get(OLD_VALUE);
            Map<String, Object> valMap = new HashMap<>();
            if(StringUtils.isNotBlank(value)) {
                valMap = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
            }
            String oldValue = String.valueOf(valMap.get(OLD_VALUE));
            if ("null".equals(oldValue)) {
                oldValue = "";
            }
            String propName = String.valueOf(valMap.get("propName"));
            int index = (int) valMap.get(ROW_INDEX);
            this.getModel().setValue(propName, oldValue, index);
            return;
        }
        // Raised before any setValue, so propertyChanged ignores the values written below.
        isCallBack = true;
        Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(retData, Map.class);
        // With the row index removed, the rest of the map holds only style values, and each
        // non-null one is applied.
        int rowIndex = (int) map.remove(ROW_INDEX);
        if (map.get("bc") != null) {
            // For each colour, the returned value is first added as a combo item and then set on
            // the row, so the column offers it. Example: bc "#FF0000" is added to the
            // backgroundColor items and set on that row. Font sizes are set directly.
            List<ComboItem> bgCombolist = new ArrayList<ComboItem>();
            bgCombolist.add(new ComboItem(new LocaleString(map.get("bc").toString()), map.get("bc").toString()));
            this.resetComboItems(fieldBackColor, bgCombolist);
            this.getModel().setValue(fieldBackColor, map.get("bc"), rowIndex);
        }

        if (map.get("fs") != null) {
            this.getModel().setValue(fieldFontSize, map.get("fs"), rowIndex);
        }

        if (map.get("fc") != null) {
            List<ComboItem> bcCombolist = new ArrayList<ComboItem>();
            bcCombolist.add(new ComboItem(new LocaleString(map.get("fc").toString()), map.get("fc").toString()));
            this.resetComboItems(fieldFontColor, bcCombolist);
            this.getModel().setValue(fieldFontColor, map.get("fc"), rowIndex);
        }

        if (map.get("vbc") != null) {
            List<ComboItem> bgCombolist = new ArrayList<ComboItem>();
            bgCombolist.add(new ComboItem(new LocaleString(map.get("vbc").toString()), map.get("vbc").toString()));
            this.resetComboItems(VALUE_BACKGROUNDCOLOR, bgCombolist);
            this.getModel().setValue(VALUE_BACKGROUNDCOLOR, map.get("vbc"), rowIndex);
        }

        if (map.get("vfs") != null) {
            this.getModel().setValue(VALUE_FONTSIZE, map.get("vfs"), rowIndex);
        }

        if (map.get("vfc") != null) {
            List<ComboItem> bcCombolist = new ArrayList<ComboItem>();
            bcCombolist.add(new ComboItem(new LocaleString(map.get("vfc").toString()), map.get("vfc").toString()));
            this.resetComboItems(VALUE_FORECOLOR, bcCombolist);
            this.getModel().setValue(VALUE_FORECOLOR, map.get("vfc"), rowIndex);
        }
        // The flag is lowered before the base callback runs.
        isCallBack = false;
        super.closedCallBack(e);
    }

    @Override
    public String getOutConfig() {
        // Output map with "DisplayStyles" or "Controls" holding the rows, plus "Fields". Each
        // value is itself a JSON string, so the result nests serialized JSON inside JSON.
        Map<String, Object> exp = new HashMap<String, Object>();
        List<Map<String, Object>> controlList = new ArrayList<Map<String, Object>>(10);
        List<Map<String, Object>> styleList = new ArrayList<Map<String, Object>>(10);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        TreeView tree = this.getView().getControl("treeviewap");
        List<String> listValue = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES), List.class);
        String serviceTypeId = (String) customParams.get("serviceTypeId");
        // controlType 1 exports rows as "DisplayStyles", 2 as "Controls", and any other value adds
        // no style key. serviceType defaults to 2 when absent.
        int controlType = (int)this.getView().getFormShowParameter().getCustomParams().get("controlType");
        int serviceType = customParams.get(SERVICE_TYPE) == null ? 2 : (int) customParams.get(SERVICE_TYPE);
        if(controlType == 1){
            styleList = this.entryRows(serviceTypeId);
            exp.put("DisplayStyles", SerializationUtils.toJsonString(styleList));
        } else if(controlType == 2){
            styleList = this.entryRows(serviceTypeId);
            exp.put("Controls", SerializationUtils.toJsonString(styleList));
        }
        List<String> ids = new ArrayList<String>();
        // With serviceType 2, the cached checked ids are used as they are, so they can include
        // parent nodes and the bill node, which have no rows. Otherwise the ids come from
        // keyAndId's "id" list.
        if (serviceType == 2) {
            ids = listValue;
        } else {
            Map<String, List<String>> resultMap = this.keyAndId(listValue, true);
            ids = resultMap.get("id");
        }

        // Each id is wrapped as a map tagged "FieldId".
        for (String str : ids) {
            Map<String, Object> cMap = new HashMap<String, Object>();
            cMap.put("_Type_", "FieldId");//api类型
            cMap.put("Id", str);
            controlList.add(cMap);
        }
        exp.put("Fields", SerializationUtils.toJsonString(controlList));
        return SerializationUtils.toJsonString(exp);
    }

    @Override
    public CheckResultInfo checkConfigAndReturn() {
        // Succeeds unless the grid has no rows, and then fails with the same message entryRows
        // shows.
        CheckResultInfo resultInfo = new CheckResultInfo(true);
        int count = this.getModel().getEntryRowCount(entryKey);
        if (count < 1) {
            resultInfo.setSuccess(false);
            resultInfo.setInfo(new ErrorInfo(ResManager.loadKDString("请至少填一行数据。", "DisplayStyleSetPlugin_3", BOS_DESIGNER_PLUGIN)));
        }
        return resultInfo;
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // Searches the field tree cached in the page cache, not the root field, and leaves the
        // rest to FieldTreeSearchUtil.
        String searchText = evt.getText();
        TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
        FieldTreeSearchUtil.doSearch(searchText, rootNode, this.getView());
    }
}
