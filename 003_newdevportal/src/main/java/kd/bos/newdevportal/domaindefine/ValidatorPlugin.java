/*
 * Edit-form plugin for a single validator definition. It marks the inherited base as allowing the
 * developer (ISV) to be set. Before "save", it applies the inherited number check and caps both
 * operation-list values at 1000 characters. After binding, it hides the save button in view
 * status, fills both operation combos with the enabled operation types, and passes the save button
 * to the inherited current-developer check. A successful save resets the validation type loader's
 * cache.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.metadata.entity.validation.ValidationTypeLoader;

public class ValidatorPlugin extends DomainDefineBasePlugin
{
    /**
     * Key of the save toolbar item, which is also hidden in view status and passed to
     * checkCurrentIsv.
     */
    public static final String SAVE = "baritemap1";

    public ValidatorPlugin()
    {
        this.canSetISV = true;
    }

    public void beforeItemClick(BeforeItemClickEvent evt)
    {
        if ("save".equals(evt.getOperationKey()))
        {
            // The inherited checkNumber result gates everything else. When it fails, the save is
            // cancelled before the list lengths are checked.
            if (!checkNumber())
            {
                evt.setCancel(true);
                return;
            }
            Object opWhiteList = this.getModel().getValue("opwhitelist");
            String opWhiteStr = null;
            if (null != opWhiteList) {
                opWhiteStr = opWhiteList.toString();
                // The limit is on the text form of the multi-select value, for example its joined
                // operation ids. Anything over 1000 characters cancels the save with an error, and
                // the black list is then not checked.
                if(opWhiteStr.length() > 1000){
                    this.getView().showErrorNotification(ResManager.loadKDString("允许选用操作字段过长，请删减后重新保存。", "ValidatorPlugin_0", "bos-devportal-new-plugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }

            Object opBlackList = this.getModel().getValue("opblacklist");
            String opBlackStr = null;
            if (null != opBlackList) {
                opBlackStr = opBlackList.toString();
                if(opBlackStr.length() > 1000){
                    this.getView().showErrorNotification(ResManager.loadKDString("禁止选用操作字段过长，请删减后重新保存。", "ValidatorPlugin_1", "bos-devportal-new-plugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

            }
        }
    }

    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);

        // Compares the enum constant name of the form's status, so only the VIEW status hides the
        // save item.
        String name = this.getView().getFormShowParameter().getStatus().name();

        if (StringUtils.equals("VIEW", name)){
            // 浏览态隐藏保存按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"baritemap1"});
        }
        
        // Only enabled operation types become options, and both combos get the same list.
        OperationTypes operationTypes = OperationTypeLoader.loadAll();
        List<ComboItem> items = new ArrayList(16);
        for (OperationType opType : operationTypes.getOpTypes()) {
            if(!opType.isDisable()) {
                ComboItem item = new ComboItem(opType.getName(), opType.getId());
                items.add(item);
            }
        }

        MulComboEdit opblacklist = (MulComboEdit)this.getControl("opblacklist");
        MulComboEdit opwhitelist = (MulComboEdit)this.getControl("opwhitelist");

        if(opblacklist != null) {
            opblacklist.setComboItems(items);
        }

        if(opwhitelist != null) {
            opwhitelist.setComboItems(items);
        }

        // Runs last, after the combos are filled, and gets the save item key.
        checkCurrentIsv("baritemap1");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Resets only when a save reports success. A failed save leaves the cached validation
        // types as they were.
        if("save".equalsIgnoreCase(e.getOperateKey()) && e.getOperationResult().isSuccess()){
            ValidationTypeLoader.resetCache();
        }
    }
}
