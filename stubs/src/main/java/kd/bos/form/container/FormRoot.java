// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.container;

/** The root container of a form. */
public class FormRoot extends Container {
}
