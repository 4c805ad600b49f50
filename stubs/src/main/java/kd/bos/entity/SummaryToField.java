// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** Where an amount field's total is written: the header field key. */
public class SummaryToField {
    private String fieldKey;

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    private String fieldId;
    public String getFieldId() { return fieldId; }
    public void setFieldId(String fieldId) { this.fieldId = fieldId; }
}
