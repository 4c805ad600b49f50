// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc.form;

import standin.StandInView;

/** Loads a view's data again: the host runs createNewData, afterCreateNewData and the binding again. */
public class FormController implements IFormController {
    private final StandInView view;
    public FormController(StandInView view) { this.view = view; }
    @Override
    public void loadData() { view.loadData(); }
    /** Opens the designer of a form. */
    public void showDesigner(String formId) { view.record("showDesigner " + formId); }
    public kd.bos.form.IFormView getView() { return view; }
}
