// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
    private String parentEntryId;

    public String getParentEntryId() { return parentEntryId; }
    public void setParentEntryId(String parentEntryId) { this.parentEntryId = parentEntryId; }
}
