/*
 * Chooses the metadata template for a model type: exactly "PrintModel" gets PrintFormTemplate, and
 * everything else, including null, gets DynamicFormTemplate.
 */
package kd.bos.designer.dao;

/**
 * 按模型类型取表单模板：套打模型用套打模板，其余用动态表单模板。
 */
public class FormTemplateFactory {

    private static final String PRINT_MODEL = "PrintModel";

    private FormTemplateFactory() {
    }

    public static IFormTemplate createTemplate(String modelType) {
        if (PRINT_MODEL.equals(modelType)) {
            return new PrintFormTemplate(modelType);
        }
        return new DynamicFormTemplate(modelType);
    }
}
