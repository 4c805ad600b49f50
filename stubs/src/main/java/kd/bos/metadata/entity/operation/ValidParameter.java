// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Valid/invalid: the status field and value, whether links are kept. */
public class ValidParameter extends OperationParameter {
    private String statusFieldId;
    @SimplePropertyAttribute(name = "StatusFieldId")
    public String getStatusFieldId() { return statusFieldId; }
    public void setStatusFieldId(Object v) { this.statusFieldId = v == null ? null : v.toString(); }
    private String value;
    @SimplePropertyAttribute(name = "Value")
    public String getValue() { return value; }
    public void setValue(Object v) { this.value = v == null ? null : v.toString(); }
    private boolean keepLink;
    @SimplePropertyAttribute(name = "KeepLink")
    public boolean isKeepLink() { return keepLink; }
    public void setKeepLink(Boolean v) { this.keepLink = Boolean.TRUE.equals(v); }
}
