/*
 * Edits a list of card operation bar items in an entry grid and returns them to the calling form.
 * When the form opens, items passed in the custom param "value" are loaded into rows. Clicks on
 * the operation key and vector cells open modal selectors, and closedCallBack writes their results
 * into the grid's focused row. The toolbar "new" item is disabled once the grid holds 3 rows. On
 * OK the rows are validated, serialized as CardOperationBarItem maps and returned together with
 * the caller's itemId, metaType and propertyName and a display alias.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.CardOperationBarItem;

public class CardOperationBarPlugin extends AbstractFormPlugin {

    /**
     * Entry grid key; every row read or write in this class goes through this entity.
     */
    private final static String Id_EntryEntity = "entryentity";
    private final static String Id_fID = "fid";
    private final static String Id_fKey = "fkey";
    private final static String Id_fName = "fname";
    private final static String Id_fOpKey = "foperationkey";
    private final static String Id_fVisible = "fvisible";
    private final static String Id_fLock = "flock";
    private final static String Id_Btnok = "btnok";
    private final static String Id_fVector = "fvector";
    private final static String FormId_Ope = "ide_operationselect";
    private final static String FormId_Vec = "ide_vectorlist";
    private final static String ActionId_SelectOpe = "operationselect";
    private final static String ActionId_Vector = "vectorlist";
    private final static String CONTEXT = "context";
    private final static String VALUE = "value";
    private final static String OpName = "opName";
    private final static String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private final static String BarItem_New = "baritem_new";
    private final static String BarItem_Del = "baritem_del";
    private final static String ToolBarAp = "toolbarap";
    /**
     * Written to the bar item's "fc" metadata by enableBarItem, so the item's colour follows its
     * enabled state.
     */
    private static final String ForeColor_Enable = "#5582F3";
    private static final String ForeColor_Disable = "#B5CAFF";

    @Override
    public void initialize() {
        super.initialize();
        // The field keys are registered as click sources so that clicking those cells reaches
        // click(); toolbar item clicks go to itemClick instead.
        this.addClickListeners(Id_Btnok, Id_fOpKey, Id_fVector);
        this.addItemClickListeners(ToolBarAp);
    }

    @Override
    public void afterCreateNewData(EventObject event) {

        // Runs once, when the form's new data is created, so the grid is filled before the user
        // sees it.
        loadOperationBarItems();

    }

    private void loadOperationBarItems() {

        // A null or empty value skips loading; a non-null value that is not a List fails the cast
        // below with ClassCastException.
        Object items = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        List<Map<String, Object>> mapItems = (List<Map<String, Object>>) items;
        if (mapItems != null && !mapItems.isEmpty()) {
            IDataModel model = this.getModel();
            // Map i goes into the row rowIndex[i], so the rows keep the order of the passed list.
            int[] rowIndex = model.batchCreateNewEntryRow(Id_EntryEntity, mapItems.size());
            int i = 0;
            model.beginInit();
            for (Map<String, Object> item : mapItems) {
                model.setValue(Id_fID, item.get("Id"), rowIndex[i]);
                model.setValue(Id_fKey, item.get("Key"), rowIndex[i]);
                model.setValue(Id_fName, item.get("Name"), rowIndex[i]);
                model.setValue(Id_fOpKey, item.get("OpKey"), rowIndex[i]);
                model.setValue(Id_fVisible, item.get("Visible"), rowIndex[i]);
                model.setValue(Id_fLock, item.get("Lock"), rowIndex[i]);
                model.setValue(Id_fVector, item.get("Vector"), rowIndex[i]);
                i++;
            }
            model.endInit();
            // Refreshes the grid so the values set above are shown.
            this.getView().updateView(Id_EntryEntity);
        }

        // Also runs when nothing was loaded: 0, 1 or 2 rows leave "new" enabled, while 3 loaded
        // items disable it at once.
        int rowCount = this.getModel().getEntryRowCount(Id_EntryEntity);
        if (rowCount >= 3) {
            enableBarItem(Boolean.FALSE, BarItem_New);
        } else {
            enableBarItem(Boolean.TRUE, BarItem_New);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the three registered keys are handled; any other source matches no case and does
        // nothing.
        String source = ((Control) evt.getSource()).getKey();
        switch (source) {
            // 确定时按钮
            case Id_Btnok:
                returnData();
                break;
            // 点击图标选择操作按钮
            case Id_fOpKey:
                showOperationSelector();
                break;
            // 点击矢量弹出图形选择
            case Id_fVector:
                showVectorList();
                break;
        }
    }

    /**
     * The count read here is the one current when the item click arrives, before the row is added.
     * When the new row makes 3 or more, "new" is disabled, and after a delete at 3 or fewer it is
     * enabled again.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        // Item keys are compared ignoring case.
        String key = evt.getItemKey();
        int rowCount = this.getModel().getEntryRowCount(Id_EntryEntity);
        if (BarItem_New.equalsIgnoreCase(key)) {
            if (rowCount + 1 >= 3) {
                enableBarItem(Boolean.FALSE, BarItem_New);
            }
        } else if (BarItem_Del.equalsIgnoreCase(key)) {
            if (rowCount <= 3) {
                enableBarItem(Boolean.TRUE, BarItem_New);
            }
        }
    }

    private void enableBarItem(boolean isEnable, String itemKey) {

        // The enabled state and the colour are changed together so the item's look matches whether
        // it can be clicked.
        this.getView().setEnable(isEnable, itemKey);
        Map<String, Object> map = new HashMap<>(1);
        map.put("fc", isEnable ? ForeColor_Enable : ForeColor_Disable);
        this.getView().updateControlMetadata(itemKey, map);
    }

    private void showOperationSelector() {
        final FormShowParameter parameter = new FormShowParameter();
        // The caller's context param is passed on unchanged to the operation selector.
        List<Object> context = (List<Object>) this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(FormId_Ope);
        parameter.setCustomParam(CONTEXT, context);
        // The action id routes the selector's result to the ActionId_SelectOpe branch of
        // closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, ActionId_SelectOpe));
        this.getView().showForm(parameter);
    }

    private void showVectorList() {
        final FormShowParameter para = new FormShowParameter();
        para.setFormId(FormId_Vec);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCloseCallBack(new CloseCallBack(this, ActionId_Vector));
        this.getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // When a selector closes without return data, nothing is changed.
        if (evt.getReturnData() == null) {
            return;
        }

        String actionId = evt.getActionId();
        IDataModel model = this.getModel();
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(Id_EntryEntity);
        // Both branches write to the focused row, which is the row whose cell opened the selector.
        int rowIndex = grid.getEntryState().getFocusRow();

        switch (actionId) {
            // 添加操作返回
            case ActionId_SelectOpe:
                Object data = evt.getReturnData();
                // The selector may return one map or a list of maps. The returned VALUE fills both
                // the operation key and the key, and OpName fills the name.
                if (data instanceof Map) {
                    model.setValue(Id_fOpKey, ((Map<String, String>) data).get(VALUE), rowIndex);
                    model.setValue(Id_fKey, ((Map<String, String>) data).get(VALUE), rowIndex);
                    model.setValue(Id_fName, ((Map<String, String>) data).get(OpName), rowIndex);
                } else {
                    // For a list, only the first element is used; an empty list throws
                    // IndexOutOfBoundsException here.
                    model.setValue(Id_fOpKey, ((Map<String, String>) ((List<Object>) data).get(0)).get(VALUE), rowIndex);
                    model.setValue(Id_fKey, ((Map<String, String>) ((List<Object>) data).get(0)).get(VALUE), rowIndex);
                    model.setValue(Id_fName, ((Map<String, String>) ((List<Object>) data).get(0)).get(OpName), rowIndex);
                }
                break;
            // 添加矢量图返回
            case ActionId_Vector:
                // A blank VALUE leaves the vector unchanged. Unlike the branch above, no row index
                // is passed to setValue.
                Map<String, Object> strUrl = (Map<String, Object>) evt.getReturnData();
                String picValue = (String) strUrl.get(VALUE);
                if (StringUtils.isNotBlank(picValue)) {
                    model.setValue(Id_fVector, picValue);
                }
                break;
        }
    }

    /**
     * Rows are checked in grid order, and the first failing row stops the method with a message
     * whose row number is 1-based (i + 1), so nothing is returned to the parent.
     */
    private void returnData() {
        // 判断值是否重复
        Set<String> allKeys = new HashSet<>(16);
        // 结果
        List<Map<String, Object>> items = new ArrayList<>(10);
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(Id_EntryEntity);

        for (int i = 0; i < rowCount; i++) {
            String id = (String) model.getValue(Id_fID, i);
            String key = (String) model.getValue(Id_fKey, i);
            String name = (String) model.getValue(Id_fName, i);
            String opKey = (String) model.getValue(Id_fOpKey, i);
            String visible = (String) model.getValue(Id_fVisible, i);
            String lock = (String) model.getValue(Id_fLock, i);
            String vector = (String) model.getValue(Id_fVector, i);

            if (StringUtils.isBlank(key)) {
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("请填写第%d行：“标识”。",
                                "LongPressOpEditPlugin_0", BOS_DESIGNER_PLUGIN), i + 1));
                return;
            }
            if (StringUtils.isBlank(name)) {
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("请填写第%d行：“名称”。",
                                "LongPressOpEditPlugin_1", BOS_DESIGNER_PLUGIN), i + 1));
                return;
            }
            // Keys are matched exactly through the set: rows with "a" and "a" fail at row 2, while
            // "a" and "A" both pass.
            if (allKeys.contains(key)) {
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("第%d行“标识”已存在，请修改。",
                                "LongPressOpEditPlugin_2", BOS_DESIGNER_PLUGIN), i + 1));
                return;
            }

            allKeys.add(key);
            // The last argument is the row's 1-based position, e.g. the third row gets 3.
            CardOperationBarItem item = new CardOperationBarItem(id, key, name, opKey, visible, lock, vector, i + 1);
            // The binder maps every type lookup to CardOperationBarItem, so each row serializes as
            // that type.
            DcJsonSerializer serializer = new DcJsonSerializer(new DcBinder() {

                @Override
                public IDataEntityType tryBindToType(String ns, Map<String, String> attributes) {
                    return OrmUtils.getDataEntityType(CardOperationBarItem.class);
                }
            });

            items.add(serializer.serializeToMap(item, null));
        }

        Map<String, Object> retData = new HashMap<>();
        // itemId, metaType and propertyName are copied back from the caller's params so the parent
        // can tell which property the result belongs to.
        retData.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        retData.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        retData.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        retData.put(VALUE, items);
        retData.put("alias", getAlias(items));
        this.getView().returnDataToParent(retData);
        this.getView().close();
    }

    /**
     * An empty or null list gives a single space. Otherwise the names are joined with "; ": names
     * "Edit" and "Delete" give "Edit; Delete".
     */
    private String getAlias(List<Map<String, Object>> items) {
        if (items == null || items.isEmpty()) {
            return " ";
        }
        StringBuilder alias = new StringBuilder();
        for (Map<String, Object> item : items) {
            // Before the first name the builder is empty, so appending its own text adds nothing;
            // later names are preceded by "; ".
            alias.append(alias.length() == 0 ? alias.toString() : "; ");
            alias.append(item.get("Name").toString());
        }
        return alias.toString();
    }

}
