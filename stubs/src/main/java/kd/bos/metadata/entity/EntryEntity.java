// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<EntryEntity, EntityItem<?>> {
    private String entryPkFieldName = "fentryid";

    public String getEntryPkFieldName() { return entryPkFieldName; }
    public void setEntryPkFieldName(String entryPkFieldName) { this.entryPkFieldName = entryPkFieldName; }
    private String seqFieldName = "fseq";

    public String getSeqFieldName() { return seqFieldName; }
    public void setSeqFieldName(String seqFieldName) { this.seqFieldName = seqFieldName; }
    private boolean entryMustInput;

    public boolean isEntryMustInput() { return entryMustInput; }
    public void setEntryMustInput(boolean entryMustInput) { this.entryMustInput = entryMustInput; }
}
