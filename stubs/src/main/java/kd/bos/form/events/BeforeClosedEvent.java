// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean cancel;
    private boolean checkDataChange = true;
    public BeforeClosedEvent(Object source) { super(source); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public void setCheckDataChange(boolean check) { this.checkDataChange = check; }
    public boolean isCheckDataChange() { return checkDataChange; }
}
