// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

/** The host asks the plug-ins for the control of a key it does not know; a plug-in may set one. */
public class OnGetControlArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() { return key; }
    public Control getControl() { return control; }
    public void setControl(Control control) { this.control = control; }
}
