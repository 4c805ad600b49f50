// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.bill;

public interface IBillView extends kd.bos.form.IFormView {
    void setBillStatus(BillOperationStatus status);
    BillOperationStatus getBillStatus();
}
