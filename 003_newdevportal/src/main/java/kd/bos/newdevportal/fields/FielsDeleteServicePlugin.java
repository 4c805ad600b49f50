/*
 * Delete operation plugin that loads each record's entryentity rows and adds a validator. The
 * validator raises an error for any record whose status is not "C" while it still has entry rows.
 */
package kd.bos.newdevportal.fields;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class FielsDeleteServicePlugin extends AbstractOperationServicePlugIn {

    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator reads entryentity, so that field is requested for loading here.
        e.getFieldKeys().add("entryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FieldDeleteValidator());
    }

    private static class FieldDeleteValidator extends AbstractValidator {

        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                // For example, status "A" with two entry rows gets an error, while status "C"
                // passes no matter how many rows it has.
                if (!"C".equals(dataEntity.getDataEntity().getString("status"))) {
                    if (dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").size() > 0) {
                        this.addMessage(dataEntity, ResManager.loadKDString("存在关联关系，请解除关联关系后再删除。",
                            "FielsDeleteServicePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN), ErrorLevel.Error);
                    }
                }
            }
        }

    }

}
