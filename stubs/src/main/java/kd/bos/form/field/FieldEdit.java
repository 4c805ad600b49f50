// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

/** A field's control. */
public class FieldEdit extends kd.bos.form.control.Control {
    public void setEnable(String styleKey, boolean enable, int rowIndex) { record("enable row " + rowIndex, enable); }
    public void setMustInput(boolean mustInput) { record("mustInput", mustInput); }
}
