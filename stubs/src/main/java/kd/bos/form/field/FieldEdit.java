// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** A field's editor on a form. */
public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; record("mustInput", mustInput); }
    public boolean isMustInput() { return mustInput; }
    public void setCaption(LocaleString caption) { record("caption", caption); }
}
