/*
 * Configures a validation that points at another operation of the form by its key, held in the
 * "refotherop" combo. On new data it reads the form's operation list from the MetaContext custom
 * parameter, fills the combo with the save-type operations and preselects one. showValidation and
 * returnValidation move the key between the rule and the combo, and checkValidation requires a
 * non-blank key.
 */
package kd.bos.designer.property.validrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.validation.AbstractValidationParamPlugin;
import kd.bos.metadata.entity.validation.RefOtherOpValidation;

public class RefOtherOpValidatorPlugin extends AbstractValidationParamPlugin<RefOtherOpValidation>
{

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void afterCreateNewData(EventObject e)
    {

        // MetaContext is read as an array whose first element is an array, whose first element is
        // a JSON object holding an "Operations" list. A null at any of these levels leaves the
        // combo unfilled and returns quietly.
        JSONArray metaContext = (JSONArray)this.getView().getFormShowParameter().getCustomParam("MetaContext");
        Map<String, Object> parameter = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("Parameter");
        if (metaContext == null) {
            return;
        }
        Object formAndFieldContext = metaContext.get(0);
        if (formAndFieldContext == null) {
            return;
        }
        Object formContext =((JSONArray)formAndFieldContext).get(0);
        if (formContext == null) {
            return;
        }

        Object operationContext = ((JSONObject)formContext).get("Operations");
        if (operationContext == null)
        {
            return;
        }
        this.updateComboItems((List<Map<String, Object>>)operationContext, parameter);
    }

    @Override
    public boolean checkValidation(StringBuilder msgBuilder)
    {
        // A blank selection fails with the localized prompt asking the user to choose an
        // operation.
        String refOtherOp = (String) this.getModel().getValue("refotherop");
        if (StringUtils.isBlank(refOtherOp))
        {
            msgBuilder.append(ResManager.loadKDString("引用操作代码不能为空，请选择一条操作。", "RefOtherOpValidatorPlugin_0", "bos-designer-plugin",
                    new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    protected RefOtherOpValidation getNewValidation()
    {
        return new RefOtherOpValidation();
    }

    protected IDataEntityType getValidateElementType()
    {
        return DataEntityType.getDataEntityType(RefOtherOpValidation.class);
    }

    @Override
    protected void showValidation(RefOtherOpValidation v)
    {
        this.getView().getModel().setValue("refotherop", v.getOperationKey());
    }

    @Override
    protected void returnValidation(RefOtherOpValidation v)
    {
        v.setOperationKey((String) this.getModel().getValue("refotherop"));
    }

    private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter)
    {
        List<ComboItem> operateItems = new ArrayList<ComboItem>();

        if (formContext != null)
        {

            String opType, opKey;
            for (Map<String, Object> operate : formContext)
            {

                opType = operate.get("OperationType").toString();
                opKey = operate.get("Key").toString();

                // An operation becomes an item only if its OperationType is "save", compared
                // ignoring case. The item is labelled with the Name under the default language id
                // and takes the Key as its value. For example, operations of types save and submit
                // yield a single item.
                if ("save".equalsIgnoreCase(opType))
                {
                    operateItems
                            .add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), operate.get("Name").toString()), opKey));
                }
            }

            ComboEdit combo = getView().getControl("refotherop");
            combo.setComboItems(operateItems);
        }

        // When there is at least one item, the OperationKey from the Parameter custom param is
        // used if present; otherwise the first item is chosen. For example, items [save1, save2]
        // with no parameter select save1. With no save operations, the field is left unchanged.
        if (operateItems.size() > 0)
        {
            String statusFieldId = (parameter != null && parameter.containsKey("OperationKey") ? parameter.get("OperationKey").toString()
                    : operateItems.get(0).getValue());
            this.getModel().setValue("refotherop", statusFieldId);
        }
    }

}
