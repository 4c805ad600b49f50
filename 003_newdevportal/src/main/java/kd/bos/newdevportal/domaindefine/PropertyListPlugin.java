/*
 * List plugin for property records that steps in on two actions. A click on the new toolbar item
 * is cancelled and newShowParam runs instead. Before a Delete runs, each selected row is checked
 * in turn: its number must still exist under bos_devp_properpty, and its stored isv must equal the
 * current ISV id. The first row that fails cancels the whole delete and shows a tip.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.isv.ISVService;

public class PropertyListPlugin extends BaseListPlugin {

    private static final String NUMBER = "number";
    private static final String BOS_DEVP_PROPERTY = "bos_devp_properpty";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String NEW = "new";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (NEW.equals(evt.getOperationKey())) {
            // Cancelling the click stops the default new action from running; newShowParam runs in
            // its place.
            evt.setCancel(true);

            newShowParam();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent class handles the operation first, then the delete checks run.
        super.beforeDoOperation(args);

        if (args.getSource() instanceof Delete) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            Iterator<ListSelectedRow> iterator = listSelectedData.iterator();
            // Read once before the loop and compared with each row's stored isv.
            String currentIsv = ISVService.getISVInfo().getId();

            while (iterator.hasNext()) {
                ListSelectedRow row = iterator.next();
                String number = row.getNumber();

                boolean exist = DomainDefineBasePlugin.isExist(BOS_DEVP_PROPERTY, number);
                // A number that is no longer found cancels the delete for every selected row, not
                // only this one.
                if (!exist) {
                    getView().showTipNotification(
                            ResManager.loadKDString("数据不存在，请刷新后重试。", "PropertyListPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
                    args.setCancel(true);

                    return;
                }

                String isv = DomainDefineBasePlugin.loadIsv(BOS_DEVP_PROPERTY, number);
                // When the current ISV id is null the ownership test is skipped and only the
                // existence check applies.
                if (currentIsv != null && !currentIsv.equals(isv)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("包含非当前开发商元素属性，请确认后重试。", "PropertyListPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
                    args.setCancel(true);

                    return;
                }
            }
        }
    }
}
