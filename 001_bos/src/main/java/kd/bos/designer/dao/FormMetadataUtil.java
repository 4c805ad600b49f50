/*
 * Converts between designer data maps and form metadata objects using the template from
 * FormTemplateFactory for the model type. getFormMetadata wraps the element list as a FormMetadata
 * map. It infers the model type from the first element's _Type_, deserializes the map, and stamps
 * that type on the result.
 */
package kd.bos.designer.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/**
 * 设计器数据(Map)与表单元数据对象的互转。
 */
public class FormMetadataUtil {

    private static final String TYPE = "_Type_";
    private static final String ITEMS = "Items";

    private FormMetadataUtil() {
    }

    /**
     * 设计器的表单元素列表转为表单元数据；模型类型按根元素的类型确定。
     */
    public static FormMetadata getFormMetadata(List<Map<String, Object>> formItems) {
        Map<String, Object> formMeta = new HashMap<>(2);
        formMeta.put(ITEMS, formItems);
        formMeta.put(TYPE, "FormMetadata");
        // A null or empty list falls back to DynamicFormModel; otherwise the first element is
        // taken as the root. For example, a root "BillFormAp" yields "BillFormModel".
        String modelType = formItems == null || formItems.isEmpty() ? "DynamicFormModel"
                : getModelType(String.valueOf(formItems.get(0).get(TYPE)));
        // None of the model types mapped here is "PrintModel", so this path always uses the
        // dynamic form template.
        FormMetadata formMetadata = (FormMetadata) FormTemplateFactory.createTemplate(modelType).deserializeFromMap(formMeta, null);
        // The inferred model type is set explicitly after deserialization.
        formMetadata.setModelType(modelType);
        return formMetadata;
    }

    /**
     * 设计器中的一个控件转为控件元数据。
     */
    public static ControlAp<?> getControlAp(String modelType, Map<String, Object> item) {
        return (ControlAp<?>) FormTemplateFactory.createTemplate(modelType).deserializeFromMap(item, null);
    }

    /**
     * 控件元数据转为设计器中的控件。
     */
    public static Map<String, Object> controlApToMap(String modelType, ControlAp<?> ctl) {
        return FormTemplateFactory.createTemplate(modelType).serializeToMap(ctl);
    }

    /**
     * Unknown root types, including "null" from a missing _Type_, map to DynamicFormModel.
     */
    private static String getModelType(String rootType) {
        switch (rootType) {
            case "MobileBillFormAp":
                return "MobileBillFormModel";
            case "BasedataFormAp":
                return "BaseFormModel";
            case "BillFormAp":
                return "BillFormModel";
            case "MobileListFormAp":
                return "MobileListModel";
            case "MobileFormAp":
                return "MobileFormModel";
            case "ReportFormAp":
                return "ReportFormModel";
            case "CardAp":
                return "CardModel";
            default:
                return "DynamicFormModel";
        }
    }
}
