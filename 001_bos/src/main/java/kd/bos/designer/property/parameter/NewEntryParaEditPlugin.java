/*
 * Fills the OperateParam combo of a dialog with the entry entities found in the form metadata
 * passed by the opener, then preselects one of them. afterCreateNewData reads the MetaContext and
 * Parameter custom params, copies the OpType param into the parameter map, and hands the first
 * MetaContext list to updateComboItems, which filters the entries and picks the selection.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/** 
* @Description: 新增分录对话框插件
*/
public class NewEntryParaEditPlugin extends AbstractFormPlugin {

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        // MetaContext is a list of field lists, and only its first inner list is used below; each
        // entry is a map with _Type_, Name and Id keys.
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) getView()
            .getFormShowParameter().getCustomParams().get("MetaContext");
        Map<String, Object> parameter = (Map<String, Object>) getView().getFormShowParameter().getCustomParams().get("Parameter");
        // A missing Parameter is replaced by an empty map, so OpType can still be stored and the
        // EntryId lookup below simply finds nothing.
        if (parameter == null)
            parameter = new HashMap<>(16);
        parameter.put("OpType", getView().getFormShowParameter().getCustomParams().get("OpType"));
        updateComboItems(formContext.get(0), parameter);
    }
    @SuppressWarnings("unchecked")
    private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {
        List<ComboItem> operateParamItems = new ArrayList<ComboItem>();
        if (formContext != null) {
            for (Map<String, Object> field : formContext) {
                String fieldType = field.get("_Type_").toString();
                if (fieldType.equalsIgnoreCase("EntryEntity") || fieldType.equalsIgnoreCase("TreeEntryEntity")
                    || fieldType.equalsIgnoreCase("SubEntryEntity") || fieldType.equalsIgnoreCase("JsonSubEntryEntity")
                    || fieldType.equalsIgnoreCase("TreeSubEntryEntity")) {
                    // Tree entries are skipped when OpType is switchentryview; e.g. an EntryEntity
                    // plus a TreeEntryEntity give one item for that op type and two otherwise.
                    if ((fieldType.equalsIgnoreCase("TreeEntryEntity") || fieldType.equalsIgnoreCase("TreeSubEntryEntity"))
                        && "switchentryview".equals(parameter.get("OpType"))) {
                        continue;
                    }
                    // The caption is the field Name under the default locale and the value is the
                    // field Id, so the combo's selection is an entry Id.
                    operateParamItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()),
                        field.get("Id").toString()));
                }
            }
            ComboEdit combo = (ComboEdit) getView().getControl("OperateParam");
            combo.setComboItems(operateParamItems);
        }
        // Preselect the EntryId stored in Parameter if present, else the first item's Id; nothing
        // is set when no entry matched.
        if (operateParamItems.size() > 0)
            getModel().setValue("OperateParam", parameter != null && parameter.containsKey("EntryId") ? parameter.get("EntryId") : operateParamItems.get(0).getValue());
    }
}
