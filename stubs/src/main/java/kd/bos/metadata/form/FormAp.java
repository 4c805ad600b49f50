// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

/** The root appearance of a form. */
public class FormAp extends ControlAp<Object> {
}
