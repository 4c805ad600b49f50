// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.dataentity.entity.LocaleString;

/** The edit control of a field. */
public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; record("mustInput", mustInput); }
    public boolean isMustInput() { return mustInput; }
    public void setCaption(LocaleString caption) { record("caption", caption); }
    private final java.util.List<kd.bos.form.control.events.ClickListener> buttonClickListeners = new java.util.ArrayList<>();
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener l) { buttonClickListeners.add(l); }
    /** A user's click on the field's button: the listeners hear click with this editor as source. */
    public void buttonClick() {
        for (kd.bos.form.control.events.ClickListener l : new java.util.ArrayList<>(buttonClickListeners)) l.click(new java.util.EventObject(this));
    }
    public void addTips(kd.bos.entity.Tips tips) { record("tips", tips); }

    public void setEnable(String styleKey, boolean enable, int rowIndex) { record("enable row " + rowIndex, enable); }
    private String fieldKey;
    /** The field of the form's data this control edits. */
    public String getFieldKey() { return fieldKey != null ? fieldKey : key; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    /** The field's property on the form's data type. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() { return getModel().getProperty(key); }
}
