// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** A copy of entry rows: the entry, whether related entities are copied. */
public class CopyEntryParameter extends OperationParameter {
    private String entryId;
    @SimplePropertyAttribute(name = "EntryId")
    public String getEntryId() { return entryId; }
    public void setEntryId(Object v) { this.entryId = v == null ? null : v.toString(); }
    private boolean isCopyRelateEntity;
    @SimplePropertyAttribute(name = "IsCopyRelateEntity")
    public boolean getIsCopyRelateEntity() { return isCopyRelateEntity; }
    public void setIsCopyRelateEntity(Object v) { this.isCopyRelateEntity = v != null && Boolean.parseBoolean(v.toString()); }
}
