// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The edit control of a field of the form's data. */
public class FieldEdit extends Control {
}
