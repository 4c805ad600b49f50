// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;

/** Heard before a list shows the bill form of a row (new, view, modify). */
public class BeforeShowBillFormEvent extends java.util.EventObject {
    private final BillShowParameter parameter;
    private boolean cancel;
    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) { super(source); this.parameter = parameter; }
    public BillShowParameter getParameter() { return parameter; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
