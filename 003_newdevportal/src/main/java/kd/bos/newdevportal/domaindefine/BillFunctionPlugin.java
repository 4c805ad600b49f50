/*
 * Stamps the current ISV id on new and copied bills and keeps the bill number prefixed with that
 * id. A new bill's number starts as "<isv>_" unless the id is blank or "kingdee". A posted-back
 * number without the prefix is rewritten. After binding, a bill whose ISV field differs from the
 * current ISV is switched to view status and the lblisv label is shown.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.isv.ISVService;

/**
 * 领域模型里单据的表单插件
 */
public class BillFunctionPlugin extends AbstractBillPlugIn {

    private static final String KEY_NUMBER = "number";
    private static final String KEY_ISV = "isv";
    private static final String KEY_LBL_ISV = "lblisv";
    private static final String ISV_KINDEE = "kingdee";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final String isv = ISVService.getISVInfo().getId();
        this.getModel().setValue(KEY_ISV, isv);
        // For example, an ISV id "abc" pre-fills the number as "abc_".
        if(StringUtils.isNotBlank(isv) && !StringUtils.equals(ISV_KINDEE, isv) ){
            getModel().setValue(KEY_NUMBER,isv + "_");
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        final String isv = ISVService.getISVInfo().getId();
        // A copy takes the current ISV, so afterBindData leaves it editable, but its number is not
        // prefixed here.
        this.getModel().setValue(KEY_ISV, isv);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final String isv = ISVService.getISVInfo().getId();
        final String isvFldValue = (String)this.getModel().getValue(KEY_ISV);

        // The label is hidden only when both values are equal. This includes a blank id on both
        // sides.
        if(StringUtils.equals(isv, isvFldValue)){
            getView().setVisible(false,KEY_LBL_ISV);
        }else {
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
            getView().setVisible(true, KEY_LBL_ISV);
        }

    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {

        super.beforeFieldPostBack(e);
        if(StringUtils.equals(KEY_NUMBER, e.getKey())){
            final String isv = (String)this.getModel().getValue(KEY_ISV);

            if(StringUtils.isNotBlank(isv) && !StringUtils.equals(ISV_KINDEE, isv) ){
                final String number = (String)e.getValue();
                // The check looks for the id without the underscore. For example, with ISV "abc",
                // "order" becomes "abc_order", while "abcorder" is left as typed. Cancelling drops
                // the typed value so the rewritten one stands.
                if(!number.startsWith(isv)){
                    getModel().setValue(KEY_NUMBER,(isv + "_" + number));
                    e.setCancel(true);
                }
            }

        }
    }

}
