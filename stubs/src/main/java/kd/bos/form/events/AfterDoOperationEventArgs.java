// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.EventObject;

/** After an operation of the form ran: its key. */
public class AfterDoOperationEventArgs extends java.util.EventObject {

    private final String operateKey;
    public AfterDoOperationEventArgs(Object source, String operateKey) { super(source); this.operateKey = operateKey; }
    public String getOperateKey() { return operateKey; }
    private kd.bos.entity.operate.result.OperationResult operationResult = new kd.bos.entity.operate.result.OperationResult(true);
    public kd.bos.entity.operate.result.OperationResult getOperationResult() { return operationResult; }
    public void setOperationResult(kd.bos.entity.operate.result.OperationResult r) { this.operationResult = r; }
    private Object objectId;
    /** The id of the data object the operation ran on. */
    public Object getObjectId() { return objectId; }
    public void setObjectId(Object objectId) { this.objectId = objectId; }
}
