// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeClickEvent extends EventObject {
    private boolean cancel;
    public BeforeClickEvent(Object source) { super(source); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
