/*
 * List-page plugin for validation rules in bos_devp_validation. It replaces the default "new" and
 * "view" toolbar actions with the inherited form-opening helpers. It also checks a delete before
 * it runs: every selected row must still exist and must belong to the current developer.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.Iterator;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.isv.ISVService;

/**
 * 规则校验 列表
 */
public class ValidaListPlugin extends BaseListPlugin {

    private static final String BOS_DEVP_VALIDATION = "bos_devp_validation" ;
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    private static final String NEW = "new";
    private static final String VIEW = "view";

    /**
     * The "new" branch has no return, but the two keys differ, so at most one branch runs. Each
     * branch cancels the default item action and opens the form through the inherited helpers
     * instead.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (NEW.equals(evt.getOperationKey())) {
            evt.setCancel(true);
            newShowParam();
        }
        if (VIEW.equals(evt.getOperationKey())) {
            showBill(BillOperationStatus.VIEW, false);
            evt.setCancel(true);
            return;
        }
    }

    /**
     * Rows are checked in selection order. The first row that fails shows a tip and cancels the
     * delete for the whole selection, so nothing is deleted. For example, if three rows are
     * selected and the second belongs to another developer, all three stay.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Delete) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            Iterator<ListSelectedRow> iterator = listSelectedData.iterator();
            // When the current developer id is null, the ownership check further down is skipped
            // and only the existence check applies.
            String currentIsv = ISVService.getISVInfo().getId();
            while (iterator.hasNext()) {
                ListSelectedRow row = iterator.next();
                String number = row.getNumber();
                // Runs before the ownership lookup, so a row already removed by someone else is
                // reported as "refresh and retry" and not as a foreign row.
                boolean exist = DomainDefineBasePlugin.isExist(BOS_DEVP_VALIDATION, number);
                if (!exist) {
                    getView().showTipNotification(
                            ResManager.loadKDString("数据不存在，请刷新后重试。", "ValidaListPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String isv = DomainDefineBasePlugin.loadIsv(BOS_DEVP_VALIDATION, number);
                if (currentIsv != null && !currentIsv.equals(isv)) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "包含非当前开发商校验器，请确认后重试。", "ValidaListPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }
}
