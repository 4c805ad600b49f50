// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.operatecol;

/** One button of an operation column's cell. */
public class OperationColItem {
    private String operationKey;
    private boolean visible = true;
    public OperationColItem() { }
    public OperationColItem(String operationKey) { this.operationKey = operationKey; }
    public String getOperationKey() { return operationKey; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
