/*
 * Edits a dynamic validation rule whose only parameter is the class name to run, held in the
 * "classname" model field. showValidation copies the rule's run class into that field,
 * checkValidation refuses a blank value, and returnValidation writes the field back into the rule.
 */
package kd.bos.designer.property.validrule;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.validation.AbstractValidationParamPlugin;
import kd.bos.metadata.entity.validation.DynamicValidation;

public class DynamicValidatorOptPlugin extends AbstractValidationParamPlugin<DynamicValidation>
{

    /**
     * 自定义校验器类名属性标识
     */
    private static final String KEY_CLASS_NAME = "classname";

    @Override
    public boolean checkValidation(StringBuilder msgBuilder)
    {
        // A null or whitespace-only class name fails the check and appends the localized prompt to
        // msgBuilder. Any other text passes, and whether such a class exists is not checked here.
        String classname = (String) this.getModel().getValue(KEY_CLASS_NAME);
        if (StringUtils.isBlank(classname))
        {
            msgBuilder.append(ResManager.loadKDString("请录入自定义校验器类名。", "DynamicValidatorOptPlugin_0", "bos-designer-plugin",
                    new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    protected DynamicValidation getNewValidation()
    {
        return new DynamicValidation();

    }

    protected IDataEntityType getValidateElementType()
    {
        return DataEntityType.getDataEntityType(DynamicValidation.class);
    }

    @Override
    protected void returnValidation(DynamicValidation validation)
    {
        validation.setRunClass((String) this.getModel().getValue(KEY_CLASS_NAME));
    }

    @Override
    protected void showValidation(DynamicValidation validation)
    {
        this.getModel().setValue(KEY_CLASS_NAME, validation.getRunClass());
    }

}
