// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/** A field's control on a form: it shows the field with the id fieldId. */
public class FieldAp extends ControlAp<FieldAp> {
    private String fieldId;
    private Field<?> field;
    public String getFieldId() { return fieldId; }
    public void setFieldId(String fieldId) { this.fieldId = fieldId; }
    public Field<?> getField() { return field; }
    public void setField(Field<?> field) { this.field = field; }
}
