// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends kd.bos.metadata.form.ControlAp<Object> {
    private String fieldId;
    private boolean fireUpdEvt;
    private kd.bos.metadata.entity.commonfield.Field<?> field;
    public String getFieldId() { return fieldId; }
    public void setFieldId(String fieldId) { this.fieldId = fieldId; }
    public boolean isFireUpdEvt() { return fireUpdEvt; }
    public void setFireUpdEvt(boolean fireUpdEvt) { this.fireUpdEvt = fireUpdEvt; }
    /** The entity field this control shows (bound with the form's entity). */
    public kd.bos.metadata.entity.commonfield.Field<?> getField() { return field; }
    public void bindField(kd.bos.metadata.entity.commonfield.Field<?> field) { this.field = field; }
    private int mobFieldPattern;
    public int getMobFieldPattern() { return mobFieldPattern; }
    public void setMobFieldPattern(int mobFieldPattern) { this.mobFieldPattern = mobFieldPattern; }
    public void setField(Field<?> field) { this.field = field; }
    private String fieldBackColor;
    private String fontWeight;
    /** The background colour of the field's editor; the weight of its text. */
    public String getFieldBackColor() { return fieldBackColor; }
    public void setFieldBackColor(String fieldBackColor) { this.fieldBackColor = fieldBackColor; }
    public String getFontWeight() { return fontWeight; }
    public void setFontWeight(String fontWeight) { this.fontWeight = fontWeight; }
}
