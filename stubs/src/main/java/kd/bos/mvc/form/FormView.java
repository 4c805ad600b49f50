// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

/** The host's view of a form (the stand-in's views are of this kind). */
public abstract class FormView implements IFormView {
}
