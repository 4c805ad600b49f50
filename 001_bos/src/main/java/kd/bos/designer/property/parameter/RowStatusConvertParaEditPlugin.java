/*
 * Edits a RowStatusConvertParameter in the designer: whether the whole bill is operated on, which
 * bill status field is used and which status value it is set to. The base plugin passes the
 * parameter to showParameter to fill the model and collects it through returnParameter, with check
 * guarding against missing choices. After binding, both combos are built from the entity metadata:
 * one lists the bill status fields, the other the status items of the selected field, and the
 * second is rebuilt whenever the field changes.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.billstatusfield.StatusItem;
import kd.bos.metadata.entity.operation.AbstractOpParameterPlugin;
import kd.bos.metadata.entity.operation.RowStatusConvertParameter;

public class RowStatusConvertParaEditPlugin extends AbstractOpParameterPlugin<RowStatusConvertParameter> {
    private static final String KEY_ISFULLBILLOPERATE = "isfullbilloperate";

    private static final String KEY_STATUSFIELDID = "statusfieldid";

    private static final String KEY_STATUS = "status";

    @Override
    public boolean check(StringBuilder sbMsg) {
        String statusFieldId = (String) getModel().getValue(KEY_STATUSFIELDID);
        String status = (String) getModel().getValue(KEY_STATUS);
        if (StringUtils.isBlank(statusFieldId))
        {
            sbMsg.append(ResManager.loadKDString("请设置状态字段。", "RowStatusConvertParaEditPlugin_1", "bos-designer-plugin"));
            return false;
        }
        else if (StringUtils.isBlank(status))
        {
            sbMsg.append(ResManager.loadKDString("请设置状态值。", "RowStatusConvertParaEditPlugin_2", "bos-designer-plugin"));
            return false;
        }
        return true;
    }

    @Override
    protected RowStatusConvertParameter createNewOpParameter() {
        return new RowStatusConvertParameter();
    }

    protected IDataEntityType getDataEntityType() {
        return DataEntityType.getDataEntityType(RowStatusConvertParameter.class);
    }

    @Override
    protected void showParameter(RowStatusConvertParameter v) {
        // Copies the three stored values into the model; returnParameter below reads the same keys
        // back, so both must use the same field keys.
        getModel().setValue(KEY_ISFULLBILLOPERATE, Boolean.valueOf(v.isFullBillOperate()));
        getModel().setValue(KEY_STATUSFIELDID, v.getStatusFieldId());
        getModel().setValue(KEY_STATUS, v.getValue());
    }

    @Override
    protected void returnParameter(RowStatusConvertParameter v) {
        v.setFullBillOperate((Boolean) getModel().getValue(KEY_ISFULLBILLOPERATE));
        v.setStatusFieldId((String) getModel().getValue(KEY_STATUSFIELDID));
        v.setValue((String) getModel().getValue(KEY_STATUS));
    }

    @Override
    public void afterBindData(EventObject e) {
        // fillStatusValueCombo reads the bound statusfieldid, so it has to run after
        // super.afterBindData.
        super.afterBindData(e);
        fillStatusFieldCombo();
        fillStatusValueCombo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change of status field rebuilds the value choices and clears the selected value.
        if (StringUtils.equals(KEY_STATUSFIELDID, e.getProperty().getName())) {
            getModel().setValue(KEY_STATUS, null);
            fillStatusValueCombo();
        }
    }

    private void fillStatusFieldCombo() {
        EntityMetadata entityMetadata = getEntityMetadata();
        List<ComboItem> statusFieldComboItems = new ArrayList<ComboItem>();
        // Each BillStatusField among the entity's items becomes one choice, with its name as
        // caption and its Id as value, which is what statusfieldid stores.
        for (EntityItem<?> item : entityMetadata.getItems()) {
            if (item instanceof BillStatusField) {
                ComboItem comboItem = new ComboItem(item.getName(), item.getId());
                statusFieldComboItems.add(comboItem);
            }
        }
        if (statusFieldComboItems != null) {
            ComboEdit billEditor = (ComboEdit)getView().getControl("statusfieldid");
            billEditor.setComboItems(statusFieldComboItems);
            }
        }

    private void fillStatusValueCombo() {
        EntityMetadata entityMetadata = getEntityMetadata();
        String statusFieldId = (String) getModel().getValue("statusfieldid");
        List<ComboItem> statusValueComboItems = new ArrayList<ComboItem>();
        // A blank or unknown field Id leaves the list empty, so the status combo is cleared rather
        // than keeping the previous field's values. The item found by Id is cast to
        // BillStatusField, relying on the Id having come from the field combo.
        if (StringUtils.isNotBlank(statusFieldId)) {
            BillStatusField field = (BillStatusField) entityMetadata.getItemById(statusFieldId);
            if (field != null) {
                for (StatusItem statusItem : field.getStatusItems()) {
                    ComboItem comboItem = new ComboItem(statusItem.getStatusName(), statusItem.getStatusKey());
                    statusValueComboItems.add(comboItem);
                }
            }
        }
        ComboEdit billEditor = (ComboEdit)getView().getControl("status");
        billEditor.setComboItems(statusValueComboItems);
    }
}
