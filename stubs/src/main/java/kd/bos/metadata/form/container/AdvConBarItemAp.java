// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.container;

public class AdvConBarItemAp extends kd.bos.metadata.form.ControlAp<Object> {
    private String operationKey;
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
