// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** A new entry row: the entry. */
public class NewEntryParameter extends OperationParameter {
    private String entryId;
    @SimplePropertyAttribute(name = "EntryId")
    public String getEntryId() { return entryId; }
    public void setEntryId(Object v) { this.entryId = v == null ? null : v.toString(); }
}
