// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

public class EntryOpParameter extends OperationParameter {
    private String entryId;
    public String getEntryId() { return entryId; }
    public void setEntryId(String entryId) { this.entryId = entryId; }
    public void setEntryId(Object entryId) { this.entryId = entryId == null ? null : entryId.toString(); }
    private String afterDelRowFocus;
    /** Where the focus goes after rows are deleted. */
    public String getAfterDelRowFocus() { return afterDelRowFocus; }
    public void setAfterDelRowFocus(String afterDelRowFocus) { this.afterDelRowFocus = afterDelRowFocus; }
}
