// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.filter;

/** A compare type (its id) and the field names it applies to. */
public class CompareTypeField {
    private String id;
    private String fieldNames;

    public CompareTypeField() { }
    public CompareTypeField(String id, String fieldNames) { this.id = id; this.fieldNames = fieldNames; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getFieldNames() { return fieldNames; }
    public void setFieldNames(String fieldNames) { this.fieldNames = fieldNames; }
}
