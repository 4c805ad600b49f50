// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

/** A picture field: its picture is the field's value (a URL). */
public class PictureEdit extends FieldEdit {
    public String getOriginalPictrue() {
        Object v = getModel().getValue(key);
        return v == null ? null : v.toString();
    }
}
