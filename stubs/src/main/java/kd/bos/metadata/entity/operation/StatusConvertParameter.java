// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** A status conversion: the status field, the value, whether the whole bill is converted. */
public class StatusConvertParameter extends OperationParameter {
    private String statusFieldId;
    @SimplePropertyAttribute(name = "StatusFieldId")
    public String getStatusFieldId() { return statusFieldId; }
    public void setStatusFieldId(String v) { this.statusFieldId = v; }
    private String value;
    @SimplePropertyAttribute(name = "Value")
    public String getValue() { return value; }
    public void setValue(String v) { this.value = v; }
    private boolean fullBillOperate;
    @SimplePropertyAttribute(name = "FullBillOperate")
    public boolean isFullBillOperate() { return fullBillOperate; }
    public void setFullBillOperate(Boolean v) { this.fullBillOperate = Boolean.TRUE.equals(v); }
}
