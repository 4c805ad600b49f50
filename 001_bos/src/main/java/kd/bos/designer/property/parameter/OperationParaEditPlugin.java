/*
 * Sets up the dialog for an operation parameter that names a bill status field, a status value, an
 * after-operation value and, for submit operations, a save operation. afterCreateNewData takes
 * field metadata from the first MetaContext list together with the stored Parameter, fills the
 * status field and status combos, then decides whether the save operation combo is shown. The
 * status items of each bill status field are serialized to the page cache, so that propertyChanged
 * can rebuild the status combo when another status field is chosen.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OperationParaEditPlugin extends AbstractFormPlugin {
    private static final String AFTER_OPERATION = "AfterOperation";
    private static final String OPERATE_STATUS = "operatestatus";
    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) getView()
            .getFormShowParameter().getCustomParams().get("MetaContext");
        Map<String, Object> parameter = (Map<String, Object>) getView().getFormShowParameter().getCustomParams().get("Parameter");
        updateComboItems(formContext.get(0), parameter);
        setSaveAndSubmitCombo(parameter);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void setSaveAndSubmitCombo(Map<String, Object> parameter) {
        // The save combo depends on the parent designer view: its op custom param and its ftype
        // value tell whether the operation is a submit, and its Ops param lists the candidate
        // operations.
        IFormView parentView = getView().getParentView();
        FormShowParameter parentParam = parentView.getFormShowParameter();
        Map<String, Object> op = (Map<String, Object>) parentParam.getCustomParam("op");
        Object type = parentView.getModel().getValue("ftype");
        // Java binds && tighter than ||, so the combo is filled when the op map is non-empty with
        // OperationType submit, or when ftype alone is submit; in every other case saveop is
        // hidden.
        if (!CollectionUtils.isEmpty(op) && "submit".equals(op.get("OperationType"))
            || "submit".equals(type)) {
            ComboEdit combo = (ComboEdit) getView().getControl("saveop");
            if (combo != null) {
                List<ComboItem> items = new ArrayList<>();
                List<Map<String, Object>> ops = (List<Map<String, Object>>)parentParam.getCustomParam("Ops");
                // Items are replaced only when the parent passes a non-empty Ops list; each save
                // operation contributes its Name as caption and its Key as value.
                if (!CollectionUtils.isEmpty(ops)) {
                    // 从父页面的Ops参数中获取操作列表，并添加到选项中
                    for (Map<String, Object> operate : ops) {
                        // 只添加保存操作到选项列表中
                        Object opType = operate.get("OperationType");
                            if ("save".equals(opType)) {
                                LocaleString caption = new LocaleString(operate.get("Name").toString());
                                String value = operate.get("Key").toString();
                                items.add(new ComboItem(caption, value));
                            }
                    }
                    combo.setComboItems(items);
                }
                if (parameter == null) {
                    return;
                }
                // A stored SaveOpSetting map selects its key in the combo; without Parameter
                // nothing is selected here.
                if (parameter.get("SaveOpSetting") != null) {
                    Map<String, Object> saveOpSetting = (Map<String, Object>) parameter.get("SaveOpSetting");
                    getModel().setValue("saveop", saveOpSetting.get("key"));
                }
            }
        } else {
            getView().setVisible(false, new String[] { "saveop" });
        }
    }
    @SuppressWarnings("unchecked")
    private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {
        List<ComboItem> statusFieldItems = new ArrayList<>();
        // Status items per status field Id, gathered in the loop and cached as JSON for later
        // property changes.
        Map<String, List<Map<String, Object>>> statusItems = new HashMap<String, List<Map<String, Object>>>();
        List<ComboItem> relateOperate = new ArrayList<>();
        if (formContext != null) {
            for (Map<String, Object> field : formContext) {
                String fieldType = field.get("_Type_").toString();
                String fieldId = field.get("Id").toString();
                if (fieldType.equalsIgnoreCase("BillStatusField")) {
                    statusFieldItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()), fieldId));
                    // A field without a StatusItems list gets an empty list, so its Id still maps
                    // to no choices instead of null.
                    Object itemsObj = field.get("StatusItems");
                    List<Map<String, Object>> items = itemsObj instanceof List ?
                            (List<Map<String, Object>>) itemsObj :
                            new ArrayList<Map<String, Object>>();
                    statusItems.put(fieldId, items);
                }
            }
            getPageCache().put("statusItems", SerializationUtils.toJsonString(statusItems));
            ComboEdit combo = (ComboEdit) getView().getControl("OperateStatusField");
            combo.setComboItems(statusFieldItems);
            combo = (ComboEdit) getView().getControl("RelateOperate");
            combo.setComboItems(relateOperate);
        }
        if (statusFieldItems.size() > 0) {
            // Preselect the stored StatusFieldId, else the first status field; that field's items
            // then fill OperateStatus, whose value is the stored Value or the first item's key.
            // E.g. with fields F1 and F2 and no Parameter, F1 is selected together with F1's first
            // status key.
            String statusFieldId = parameter != null && parameter.containsKey("StatusFieldId") ?
                    parameter.get("StatusFieldId").toString() :
                    statusFieldItems.get(0).getValue();
            getModel().setValue("OperateStatusField", statusFieldId);
            ComboEdit statusCombo = (ComboEdit) getView().getControl("OperateStatus");
            if (statusCombo != null) {
                List<ComboItem> statusComboItems = getComboItemsFromMaps(statusItems.get(statusFieldId));
                statusCombo.setComboItems(statusComboItems);
                if (statusComboItems.size() > 0) {
                    getModel().setValue("OperateStatus",
                            parameter != null && parameter.containsKey("Value") ?
                                    parameter.get("Value") :
                                    statusComboItems.get(0).getValue());
                }
            }
        }
        if (parameter != null && parameter.containsKey("AfterOperation")) {
            getModel().setValue("AfterOperation", parameter.get("AfterOperation"));
        }
    }

    /**
     * Turns status item maps into combo items, with statusname as caption and statuskey as value,
     * keeping list order; a null list gives an empty list. Both keys must be present, since
     * toString is called on each.
     */
    public List<ComboItem> getComboItemsFromMaps(List<Map<String, Object>> list) {
        List<ComboItem> items = new ArrayList<>();
        if (list != null) {
            for (Map<String, Object> map : list) {
                items.add(new ComboItem(new LocaleString(map.get("statusname").toString()),
                                                            map.get("statuskey").toString()));
            }
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Choosing another status field reloads the cached JSON, lists that field's status items
        // and selects the first, so a status from the previous field is not left selected. An Id
        // missing from the cache yields an empty combo, and the value is not set.
        if (e.getProperty().getName().equalsIgnoreCase("operatestatusfield")) {
            String value = e.getChangeSet()[0].getNewValue().toString();
            if (getView().getControl("operatestatus") != null) {
                ComboEdit combo = (ComboEdit) getView().getControl(OPERATE_STATUS);
                Map<String, List<Map<String, Object>>> statusItems = (Map<String, List<Map<String, Object>>>)SerializationUtils
                    .fromJsonString(getPageCache().get("statusItems"), Map.class);
                List<ComboItem> statusComboItems = getComboItemsFromMaps(statusItems.get(value));
                combo.setComboItems(statusComboItems);
                if (statusComboItems.size() > 0)
                    getModel().setValue(OPERATE_STATUS, statusComboItems.get(0).getValue());
            }
        } else if (e.getProperty().getName().equalsIgnoreCase(AFTER_OPERATION)) {
            // The new value is written back under the lowercase key as its string form.
            String value = e.getChangeSet()[0].getNewValue().toString();
            getModel().setValue("afteroperation", value);
        }
    }
}
