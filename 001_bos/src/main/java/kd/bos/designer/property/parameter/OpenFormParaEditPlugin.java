/*
 * Edits the parameters of an open-form action in the designer: target form, model type, show type,
 * target key and a mobile bill number. afterCreateNewData loads these from the Parameter custom
 * param and, when MetaContext is also present, narrows the form picker and the show type choices
 * to the model type. propertyChanged keeps the fields consistent: a model type change clears form,
 * show type and mobile bill number and rebuilds both the filter and the choices, while a show type
 * change toggles the target key field. The page cache remembers one target key per show type, so
 * switching show types restores the key typed earlier for each.
 */
package kd.bos.designer.property.parameter;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class OpenFormParaEditPlugin extends AbstractFormPlugin {

    private static final String TARGET_KEY = "targetkey";
    private static final String SHOW_TYPE = "ShowType";
    private static final String MODEL_TYPE = "modeltype";
    private static final String MODEL_TYPE1 = "ModelType";
    private static final String SHOW_TYPE1 = "showtype";
    private static final String CURRENT_TYPE = "currentType";
    private static final String BILL_FORM_MODEL = "BillFormModel";
    private static final String BASE_FORM_MODEL = "BaseFormModel";
    private static final String LIST = "list";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Without Parameter nothing is loaded and only the target key field is hidden.
        Map<String, Object> parameter = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("Parameter");
        if (parameter == null) {
            getView().setVisible(false, new String[] { TARGET_KEY });
            return;
        }
        getView().setVisible(isShowTargetKey(parameter.get(SHOW_TYPE)), new String[] { TARGET_KEY });
        getModel().setValue("form", parameter.get("Form"));
        getModel().setValue(MODEL_TYPE, parameter.get(MODEL_TYPE1));
        getModel().setValue(SHOW_TYPE1, parameter.get(SHOW_TYPE));
        getModel().setValue(TARGET_KEY, parameter.get("TargetKey"));
        setMobileBillNumberValue(parameter);
        // Cache layout: currentType holds "type_" plus the show type, and that key holds the
        // target key for it; e.g. ShowType 3 with TargetKey p1 gives currentType=type_3 and
        // type_3=p1. A missing ShowType yields the key type_null.
        String currentType = "type_" + parameter.get(SHOW_TYPE);
        getPageCache().put(CURRENT_TYPE, currentType);
        getPageCache().put(currentType, (String) parameter.get("TargetKey"));
        // The form filter and the show type combo are only adjusted when the opener passed
        // MetaContext; otherwise they are left untouched.
        JSONArray metaContext = (JSONArray) getView().getFormShowParameter().getCustomParam("MetaContext");
        if(metaContext == null)
            return;
        setFormFilter((String) parameter.get(MODEL_TYPE1));
        updateComboEdit((String) parameter.get(MODEL_TYPE1));
    }

    private void setFormFilterMobile() {
        BasedataEdit basedataEdit = (BasedataEdit) getControl("form");
        basedataEdit.setQFilter(new QFilter(MODEL_TYPE, "in", new Object[] { "MobileFormModel" }));
    }

    private void setFormFilterPC() {
        BasedataEdit basedataEdit = (BasedataEdit) getControl("form");
        basedataEdit.setQFilter(new QFilter(MODEL_TYPE, "in", new Object[] { "DynamicFormModel" }));
    }

    private void setFormFilter(Object[] modelTypes) {
        BasedataEdit basedataEdit = (BasedataEdit) getControl("form");
        basedataEdit.setQFilter(new QFilter(MODEL_TYPE, "in", modelTypes));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Store the edited target key under the current show type's cache key, or drop that entry
        // when the key is cleared, so it can be restored on a later switch.
        if (TARGET_KEY.equals(e.getProperty().getName())) {
            String currentType = getPageCache().get(CURRENT_TYPE);
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                getPageCache().remove(currentType);
            } else {
                getPageCache().put(currentType, newValue.toString());
            }
            return;
        }
        if (SHOW_TYPE1.equals(e.getProperty().getName())) {
            String string = e.getChangeSet()[0].getNewValue().toString();
            // An empty show type, as written during a model type change, maps to -1, which hides
            // the target key and uses the cache key type_-1.
            int value = -1;
            if (StringUtils.isNotEmpty(string)) {
                value = Integer.parseInt(e.getChangeSet()[0].getNewValue().toString());
            }
            Boolean isShowTargetKey = isShowTargetKey(value);
            getView().setVisible(isShowTargetKey, new String[] { TARGET_KEY });
            String currentType = "type_" + value;
            getPageCache().put(CURRENT_TYPE, currentType);
            // Restore the key entered earlier for this show type; e.g. going from type_3 (p1) to
            // type_1 and back sets the target key to null and then to p1 again. A show type never
            // edited gives null, which clears the field.
            String currentTypeTargetKey = getPageCache().get(currentType);
            getModel().setValue(TARGET_KEY, currentTypeTargetKey);
            return;
        }
        if (MODEL_TYPE.equals(e.getProperty().getName())) {
            // A new model type invalidates the chosen form, show type and mobile bill number, so
            // the form filter is rebuilt first, those values are cleared, and the show type
            // choices are recomputed for the new type.
            String modelType = e.getChangeSet()[0].getNewValue().toString();
            setFormFilter(modelType);
            getModel().setValue("form", null);
            getModel().setValue(SHOW_TYPE1, "");
            getModel().setValue("mobilebillnumber", null);
            updateComboEdit(modelType);
        }
        // Selecting a form recomputes the mobile bill number; the Parameter map is passed only so
        // the null guard in that method passes.
        if ("form".equals(e.getProperty().getName())) {
            setMobileBillNumberValue((Map<String, Object>) getView().getFormShowParameter().getCustomParam("Parameter"));
        }
    }

    private void updateComboEdit(String modelType) {
        ComboEdit comboEdit = (ComboEdit) getView().getControl("showtype");
        List<ComboItem> comboItems = getComboItems(modelType);
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Builds all eight show type items in a fixed order, then adjusts visibility by model type: a
     * blank type returns them as built; a type starting with mobile hides index 0 (value 1); any
     * other hides index 2 (value 4), and list also sets index 7 (value 7) visible. The indexes
     * below depend on this order, so inserting an item shifts them.
     */
    private List<ComboItem> getComboItems(String value) {
        List<ComboItem> comboItems = new ArrayList<ComboItem>(8);
        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("新页签", "OpenFormParaEditPlugin_0", BOS_DESIGNER_PLUGIN)), "1", true));
        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("包含", "OpenFormParaEditPlugin_1", BOS_DESIGNER_PLUGIN)), "3", true));
        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("浮动", "OpenFormParaEditPlugin_2", BOS_DESIGNER_PLUGIN)), "4", true));
        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("非模态", "OpenFormParaEditPlugin_3", BOS_DESIGNER_PLUGIN)), "5", false));
        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("模态显示", "OpenFormParaEditPlugin_4", BOS_DESIGNER_PLUGIN)), "6", true));
        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("新浏览器窗口", "OpenFormParaEditPlugin_5", BOS_DESIGNER_PLUGIN)), "10", true));
        comboItems.add(new ComboItem(null, new LocaleString("IFrame"), "11", false));
        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("主界面新页签", "OpenFormParaEditPlugin_6", BOS_DESIGNER_PLUGIN)), "7", false));

        if (StringUtils.isBlank(value)) {
            return comboItems;
        }

        if (value.startsWith("mobile")) {
            comboItems.get(0).setItemVisible(false);
        } else {
            comboItems.get(2).setItemVisible(false);
            if (LIST.equals(value)) {
                comboItems.get(7).setItemVisible(true);
            }
        }

        return comboItems;
    }

    /**
     * Maps the model type to the form model types the form picker may offer, e.g. list allows
     * BillFormModel and BaseFormModel, and mobilelist adds MobileBillFormModel. An unmapped or
     * null type passes null to the array overload.
     */
    private void setFormFilter(String modelType) {
        Map<String, Object[]> map = new HashMap<String, Object[]>(16);
        map.put("form", new Object[]{"DynamicFormModel"});
        map.put("bill", new Object[]{BILL_FORM_MODEL});
        map.put("base", new Object[]{BASE_FORM_MODEL});
        map.put(LIST, new Object[]{BILL_FORM_MODEL, BASE_FORM_MODEL});
        map.put("mobileform", new Object[]{"MobileFormModel"});
        map.put("mobilebill", new Object[]{"MobileBillFormModel", BILL_FORM_MODEL});
        map.put("mobilelist", new Object[]{"MobileBillFormModel", BILL_FORM_MODEL, BASE_FORM_MODEL});
        setFormFilter(map.getOrDefault(modelType, null));
    }

    /**
     * Blank values, null included, hide the target key; any other value is parsed as an int, so a
     * non-numeric string throws NumberFormatException.
     */
    private boolean isShowTargetKey(Object value) {

        if (StringUtils.isBlank(value)) {
            return false;
        }

        return isShowTargetKey(Integer.parseInt(value.toString()));

    }

    private boolean isShowTargetKey(int value) {
        // Only the NewTabPage, InContainer and IFrame show types take a target key.
        return value == ShowType.NewTabPage.getValue() ||value ==ShowType.InContainer.getValue() || value ==ShowType.IFrame.getValue();
    }

    /**
     * Acts only when the form field holds a DynamicObject and the model type is mobilebill. If the
     * chosen form's own modeltype is BillFormModel, its number gets _mob appended (e.g. abc
     * becomes abc_mob); otherwise the number is used as is.
     */
    private void setMobileBillNumberValue(Map<String, Object> parameter) {
        if (parameter == null) return;
        Object obj = getModel().getValue("form");
        if (obj instanceof DynamicObject && "mobilebill".equals(getModel().getValue(MODEL_TYPE))) {
            String number = String.valueOf(((DynamicObject) obj).get("number"));
            String modeltype = String.valueOf(((DynamicObject) obj).get("modeltype"));
            if (StringUtils.equals(BILL_FORM_MODEL, modeltype)) {
                getModel().setValue("mobilebillnumber", number + "_mob");
            } else {
                getModel().setValue("mobilebillnumber", number);
            }
        }
    }

}
