// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.operatecol;

/** One operation item shown in an operation column cell. */
public class OperationColItem {
    private String operationKey;
    private boolean visible = true;
    private boolean locked;
    public OperationColItem(String operationKey) { this.operationKey = operationKey; }
    public String getOperationKey() { return operationKey; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    public OperationColItem() { }
}
