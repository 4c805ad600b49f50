// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.filter;

/** A field of the common filter hidden by default (its type name tags the designer's values). */
public class DefaultHiddenField {
    private String fieldName;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
}
