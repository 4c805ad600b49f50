// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.rule;

/** The id of a field that a rule names. */
public class FieldId {
    private String id;

    public FieldId() { }
    public FieldId(String id) { this.id = id; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
