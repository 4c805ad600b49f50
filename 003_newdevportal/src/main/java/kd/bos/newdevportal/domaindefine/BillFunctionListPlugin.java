/*
 * Sends the list's new, copy, view and modify operations to showNewTabPage instead of the list's
 * default bill display. beforeItemClick stores the operation key, and beforeShowBill reads it
 * later to decide; the key keeps its last value between clicks.
 */
package kd.bos.newdevportal.domaindefine;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;

public class BillFunctionListPlugin extends BaseListPlugin {

    private final static String NEW="new";
    private final static String VIEW="view";
    private final static String MODIFY="modify";
    private final static String COPY="copy";

    /**
     * Starts as "new", so a bill shown before any item click is handled like a new one.
     */
    private String opKey = NEW;

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        this.opKey = evt.getOperationKey();
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {

        super.beforeShowBill(e);

        //新增、复制：在新页签中打开
        if(NEW.equals(this.opKey) || COPY.equals(this.opKey)){
            e.setCancel(true);
            BillShowParameter parameter = e.getParameter();
            showNewTabPage(parameter);
        }

        //查看：在新页签中打开
        if(VIEW.equals(this.opKey)){
            e.setCancel(true);
            BillShowParameter parameter = e.getParameter();
            showNewTabPage(parameter);
        }

        //修改：在新页签中打开
        if(MODIFY.equals(this.opKey)){
            BillShowParameter parameter = e.getParameter();
            showNewTabPage(parameter);
            e.setCancel(true);
        }

    }
}
