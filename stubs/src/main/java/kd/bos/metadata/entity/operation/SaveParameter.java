// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** The save operation: the status field and value it sets, the operation after it. */
public class SaveParameter extends OperationParameter {
    private String statusFieldId;
    @SimplePropertyAttribute(name = "StatusFieldId")
    public String getStatusFieldId() { return statusFieldId; }
    public void setStatusFieldId(String v) { this.statusFieldId = v; }
    private String value;
    @SimplePropertyAttribute(name = "Value")
    public String getValue() { return value; }
    public void setValue(String v) { this.value = v; }
    private String afterOperation;
    @SimplePropertyAttribute(name = "AfterOperation")
    public String getAfterOperation() { return afterOperation; }
    public void setAfterOperation(String v) { this.afterOperation = v; }
    private java.util.Map<String, Object> saveOpSetting;
    /** The save operation run with it (its key). */
    public java.util.Map<String, Object> getSaveOpSetting() { return saveOpSetting; }
    public void setSaveOpSetting(java.util.Map<String, Object> saveOpSetting) { this.saveOpSetting = saveOpSetting; }
}
