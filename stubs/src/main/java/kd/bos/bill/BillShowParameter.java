// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** What a bill form is opened with: its status and the primary key of the row it shows. */
public class BillShowParameter extends FormShowParameter {
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;
    private Object pkId;
    public BillOperationStatus getBillStatus() { return billStatus; }
    public void setBillStatus(BillOperationStatus billStatus) { this.billStatus = billStatus; }
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    private boolean copy;
    /** Whether the bill opens as a new copy of the row pkId (the list's copy operation). */
    public boolean isCopy() { return copy; }
    public void setCopy(boolean copy) { this.copy = copy; }
}
