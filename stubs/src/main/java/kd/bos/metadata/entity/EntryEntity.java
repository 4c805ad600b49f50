// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object, Object> {
    private String entryPkFieldName;
    public String getEntryPkFieldName() { return entryPkFieldName; }
    public void setEntryPkFieldName(String entryPkFieldName) { this.entryPkFieldName = entryPkFieldName; }
}
