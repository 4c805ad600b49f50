// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.EventObject;

/** After an operation of the form ran: its key. */
public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    public AfterDoOperationEventArgs(Object source, String operateKey) { super(source); this.operateKey = operateKey; }
    public String getOperateKey() { return operateKey; }
}
