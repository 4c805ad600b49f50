// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

public class RowStatusConvertParameter extends OperationParameter {
    private boolean fullBillOperate;
    private String statusFieldId;
    private String value;

    public boolean isFullBillOperate() { return fullBillOperate; }
    public void setFullBillOperate(boolean fullBillOperate) { this.fullBillOperate = fullBillOperate; }
    public String getStatusFieldId() { return statusFieldId; }
    public void setStatusFieldId(String statusFieldId) { this.statusFieldId = statusFieldId; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
