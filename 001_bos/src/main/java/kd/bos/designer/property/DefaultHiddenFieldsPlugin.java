/*
 * Runs a dialog that lists the filter columns of a list layout and lets the user tick which ones
 * are hidden by default, then hands the ticked fields back to the parent form. On new data it
 * rebuilds the layout from the "context" parameter, takes the direct children of the filter grid
 * view as candidates and pre-ticks those named in the incoming "value" list. Pressing OK turns the
 * entry rows into a list of type-tagged field maps plus an alias string, returns them with the
 * caller's identifying parameters, and closes.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.filter.DefaultHiddenField;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * Title:默认控制字段设置插件
 */
public class DefaultHiddenFieldsPlugin extends AbstractFormPlugin {

    private static final String NAME = "name";

    private static final String CHECKED = "Checked";

    private static final String CONTEXT = "context";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String FIELD_NAME = "FieldName";

    private static final String VALUE = "value";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        addClickListeners("btncancel");
        super.registerListener(e);
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "btnok":
                returnDataToParentAndClose();
                break;
            case "btncancel":
                getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        PropertyEditHelper helper = new PropertyEditHelper();
        Map<String, LocaleString> cansetFields = canSetFields(helper);
        Object value = helper.getParamValue(getView(), VALUE);
        List<Map<String, Object>> defaultFields = null;
        if (value instanceof List) {
            defaultFields = (List<Map<String, Object>>) value;
        }
        Set<String> defaultShowFields = new HashSet<>();
        if (defaultFields != null) {
            for (Map<String, Object> defaultField : defaultFields) {
                // Only the FieldName entry of each incoming map is used, so the set holds the
                // field names that were previously chosen.
                defaultShowFields.add(defaultField.get(FIELD_NAME).toString());
            }
        }

        // Clearing rows first makes the entry hold exactly the rows created below, so index i
        // lines up with the i-th candidate; row order follows HashMap iteration order, not layout
        // order.
        getModel().clearNoDataRow();
        if (cansetFields.size() > 0) {
            // With no candidates no rows are created and the loop below does nothing, leaving an
            // empty entry.
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, cansetFields.size());
        }
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity(ENTRY_ENTITY);
        int i = 0;
        for (Map.Entry<String, LocaleString> cansetField : cansetFields.entrySet()) {
            dynamicObjectCollection.get(i).set(FIELD_NAME, cansetField.getKey());
            dynamicObjectCollection.get(i).set(NAME, cansetField.getValue());
            // A candidate is ticked only if its field name appeared in the incoming value list;
            // names in that list with no matching column are dropped.
            if (defaultShowFields.contains(cansetField.getKey())) {
                dynamicObjectCollection.get(i).set(CHECKED, true);
            } else {
                dynamicObjectCollection.get(i).set(CHECKED, false);
            }
            i++;
        }
        super.afterCreateNewData(e);
    }

    /**
     * Keyed by field name, so two columns bound to the same field give one row, and the later
     * column's caption wins.
     */
    private Map<String, LocaleString> canSetFields(PropertyEditHelper helper) {
        List<ControlAp<?>> commonFilterColumnAps = getCommonFilterColumnAp(helper);
        Map<String, LocaleString> canSetField = new HashMap<>();
        for ( ControlAp<?> ap : commonFilterColumnAps) {
            if (ap instanceof CommonFilterColumnAp) {
                CommonFilterColumnAp commonFilterColumnAp = (CommonFilterColumnAp) ap;
                canSetField.put(commonFilterColumnAp.getFieldName(), commonFilterColumnAp.getName());
            }
        }
        return canSetField;
    }

    /**
     * Returns an empty list when no context was passed, which yields an empty dialog rather than
     * an error.
     */
    private List<ControlAp<?>> getCommonFilterColumnAp(PropertyEditHelper helper) {
        List<Map<String, Object>> context = (List<Map<String, Object>>) helper.getParamValue(getView(), CONTEXT);
        List<ControlAp<?>> commonFilterColumnAps = new ArrayList<>();
        if (context != null) {
            FormMetadata listMetadata = FormTreeBuilder.deserialzeFormMetadata(context);
            listMetadata.createIndex();
            String gridviewId = listMetadata.getItem("filtergridview").getId();
            for (ControlAp<?> item : listMetadata.getItems()) {
                // Only direct children of the filter grid view count; deeper descendants are
                // skipped.
                if (gridviewId.equals(item.getParentId())) {
                    commonFilterColumnAps.add(item);
                }
            }
        }
        return commonFilterColumnAps;
    }

    private void returnDataToParentAndClose() {
        Map<String, Object> para = new HashMap<>(16);
        StringBuilder sortAlias = new StringBuilder();
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity(ENTRY_ENTITY);
        List<Map<String, Object>> value = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            boolean checked = dynamicObject.getBoolean(CHECKED);
            String field = dynamicObject.getString(FIELD_NAME);
            // A row goes to the result only when it is ticked and has a non-blank field name;
            // every other row adds its name to the alias string instead. Example: rows A ticked, B
            // and C unticked gives one map for A and an alias of B's name, ";", C's name, ";".
            if (checked && StringUtils.isNotBlank(field)) {
                Map<String, Object> defaultShowFieldValue = new HashMap<>();
                defaultShowFieldValue.put(FIELD_NAME, field);
                // 获取类名
                defaultShowFieldValue.put("_Type_", DefaultHiddenField.class.getSimpleName());
                value.add(defaultShowFieldValue);
            } else {
                sortAlias.append(dynamicObject.get(NAME).toString());
                sortAlias.append(";");
            }
        }
        para.put(VALUE, value);
        // Echoing itemId, metaType and propertyName from the show parameters lets the parent match
        // the result to the property being edited.
        para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put("alias", sortAlias.toString());
        getView().returnDataToParent(para);
        getView().close();
    }
}
