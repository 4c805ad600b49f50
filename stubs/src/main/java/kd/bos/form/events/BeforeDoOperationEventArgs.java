// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;
import java.util.EventObject;

/** Before an operation runs: its source (the operation) and whether a plug-in cancels it. */
public class BeforeDoOperationEventArgs extends java.util.EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) { super(source); }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    private String cancelMessage;
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String message) { this.cancelMessage = message; }
    private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData = new kd.bos.entity.datamodel.ListSelectedRowCollection();
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
    public void setListSelectedData(kd.bos.entity.datamodel.ListSelectedRowCollection rows) { this.listSelectedData = rows; }
}
