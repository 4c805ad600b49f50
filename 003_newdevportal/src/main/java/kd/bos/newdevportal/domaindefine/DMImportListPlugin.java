/*
 * Adds two behaviours to the list of imported models. The "view" operation opens the selected
 * record by its bill number. The "import" toolbar item opens the bos_devp_dmimport_file form as a
 * modal, but only after a permission check. When that form closes with any non-null return data,
 * the list refreshes.
 */
package kd.bos.newdevportal.domaindefine;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DMImportListPlugin extends BaseListPlugin {
    private static final String VIEW= "view";

    private static final String BOS_DEVP_DMIMPORT  = "bos_devp_dmimport";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        ListSelectedRow row = ((ListView)getView()).getCurrentSelectedRowInfo();

        IPageCache pageCache =  this.getView().getPageCache();
        // Cache keys "value" and "fieldname" are set before showBill, which reads them to locate
        // the record by billno.
        if (VIEW.equals(evt.getOperationKey())) {
            // With no selected row the event is not cancelled, so the default view handling still
            // runs.
            if (row==null) {
                return;
            }

            String billNo= row.getBillNo();
            pageCache.put("value", billNo);
            pageCache.put("fieldname", "billno");
            showBill(BillOperationStatus.VIEW,false);
            // The event is cancelled so the default view action does not also open a form.
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("import".equals(evt.getItemKey())) {
            if (!hasPermission()) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("没有元模型导入权限，请添加权限后再操作。", "DMImportListPlugin_0", "bos-devportal-new-plugin", new Object[0]));
                return;
            }
            doImport();
        }
    }

    /**
     * Checks the current user against this app and entity for the given permission item, with 0L
     * as the second argument.
     */
    private boolean hasPermission() {
        long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        int flag = PermissionServiceHelper.checkPermission(userId, 0L, appId, BOS_DEVP_DMIMPORT, "47156aff000000ac");
        // Only a result of 1 counts as granted; any other value is treated as denied.
        return flag == 1;
    }

    private void doImport() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(BOS_DEVP_DMIMPORT + "_file");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The "import" action id is what closedCallBack matches to decide whether to refresh.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "import"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        if ("import".equals(evt.getActionId())) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
