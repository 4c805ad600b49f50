// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import standin.FormDef;
import standin.Host;
import standin.StandInView;

/** A bill form's view (definition {"bill": true}): it also has a bill status. */
public class BillView extends StandInView implements IBillView {
    private BillOperationStatus billStatus;
    public BillView(Host host, FormShowParameter parameter, FormDef def, StandInView parent) { super(host, parameter, def, parent); }
    public void setBillStatus(BillOperationStatus status) { this.billStatus = status; record("billStatus = " + status); }
    public BillOperationStatus getBillStatus() {
        if (billStatus != null) return billStatus;
        return getFormShowParameter() instanceof kd.bos.bill.BillShowParameter ? ((kd.bos.bill.BillShowParameter) getFormShowParameter()).getBillStatus() : BillOperationStatus.ADDNEW;
    }
}
