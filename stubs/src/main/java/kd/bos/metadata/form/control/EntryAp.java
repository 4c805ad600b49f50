// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.control;

public class EntryAp extends kd.bos.metadata.form.ContainerAp<Object> {
    private String entryId;
    private kd.bos.metadata.entity.EntryEntity entry;
    public String getEntryId() { return entryId; }
    public void setEntryId(String entryId) { this.entryId = entryId; }
    /** The entry this grid shows (bound with the form's entity). */
    public kd.bos.metadata.entity.EntryEntity getEntry() { return entry; }
    public void bindEntry(kd.bos.metadata.entity.EntryEntity entry) { this.entry = entry; }
    private boolean showSelChexkbox;
    public boolean isShowSelChexkbox() { return showSelChexkbox; }
    public void setShowSelChexkbox(boolean showSelChexkbox) { this.showSelChexkbox = showSelChexkbox; }
    private boolean showSeq;
    public boolean isShowSeq() { return showSeq; }
    public void setShowSeq(boolean showSeq) { this.showSeq = showSeq; }
    private java.util.List<kd.bos.metadata.form.rule.FormRule> rules = new java.util.ArrayList<>();
    public java.util.List<kd.bos.metadata.form.rule.FormRule> getRules() { return rules; }
    public void setRules(java.util.List<kd.bos.metadata.form.rule.FormRule> rules) { this.rules = rules; }
    /** The runtime grid of the entry. */
    @Override
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.control.EntryGrid grid = new kd.bos.form.control.EntryGrid();
        grid.setKey(getKey());
        return grid;
    }
}
