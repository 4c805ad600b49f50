/*
 * List plugin for extended business objects that opens a picker of extendable forms and saves the
 * picked ones when the picker closes. The gotoimportobj click and the importobj operation both
 * open the picker with the importConfirm callback. closedCallBack routes that action to
 * saveSelectData. The refresh button resets the sort order to default and reloads on the current
 * entry row's fid.
 */
package kd.bos.devportal.bizobjext.imports;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.bizobjext.MyBizObjExtList;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BizObjImportPlugin extends MyBizObjExtList implements BizObjImportPluginConstant {


    @Override
    public void registerListener(EventObject e) {
        // Toolbar items and the refresh and import buttons are routed to itemClick and click.
        addItemClickListeners("toolbarap");
        addClickListeners("refreshbutton", "gotoimportobj");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (Bt.CALL_BACK_IMPORT_CONFIRM.equals(actionId)) {
            saveSelectData(event);
        }
    }

    /**
     * Toolbar item clicks do nothing here; the import item is handled as an operation in
     * beforeDoOperation.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
        String clickKey = ((Control) evt.getSource()).getKey();
        if ("refreshbutton".equals(clickKey)) {
            // The fid of the current entry row decides what reloadForm reloads. The sort field is
            // reset to default only when it differs.
            int index = getModel().getEntryCurrentRowIndex("entryentity");
            String fid = (String) getModel().getValue("fid", index);
            String orderby = (String) getModel().getValue("orderbyfield");
            if (!"default".equals(orderby)) {
                getModel().setValue("orderbyfield", "default");
            }
            super.reloadForm(fid);
        } else if ("gotoimportobj".equalsIgnoreCase(clickKey)) {
            gotoImportView();
        }
    }

    /**
     * 打开导入页面
     */
    private void gotoImportView() {

        // Stops with a tip when isNotExist reports true, and the picker is not opened.
        if (isNotExist()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "BizObjImportPlugin_0", "bos-devportal-plugin"));
            return;
        }
        super.sortOrderChangeToDefault();
        ListShowParameter showParameter = (ListShowParameter) ShowFormHelper.createShowListForm("bos_bizobj_formmeta", false);
        ListFilterParameter qFilter = new ListFilterParameter();
        // The picker lists only extended bill or base form models of type "0", excluding the user,
        // admin org and org forms.
        QFilter modelTypeFilter = new QFilter("modeltype", "in", new Object[]{"BillFormModel", "BaseFormModel"});
        qFilter.getQFilters().add(modelTypeFilter);
        QFilter typeFilter = new QFilter("type", "=", "0");
        qFilter.getQFilters().add(typeFilter);
        QFilter formFilter = new QFilter("number", "not in", new Object[]{"bos_user", "bos_adminorg", "bos_org"});
        qFilter.getQFilters().add(formFilter);
        QFilter extFilter = new QFilter("isextended", "=", "1");
        qFilter.getQFilters().add(extFilter);
        // Forms already imported are excluded; with none, no number filter is added.
        List<String> numbers = selectImportedFormNumber();
        if(numbers.size() > 0){
            QFilter numberFilter = new QFilter("number", "not in", numbers.toArray());
            qFilter.getQFilters().add(numberFilter);
        }

        // 参数
        showParameter.setListFilterParameter(qFilter);
        // The close callback action routes the picker's result to saveSelectData.
        showParameter.setCloseCallBack(new CloseCallBack(this, Bt.CALL_BACK_IMPORT_CONFIRM));

        // 显示表单
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Donothing) {
            Donothing op = (Donothing)args.getSource();
            String key = op.getOperateKey();
            // Only the import operation key is acted on; other Donothing operations pass through.
            switch (key) {
                case Bt.IMPORT:
                    gotoImportView();
                    break;
                default:
                    break;
            }
        }
    }
}
