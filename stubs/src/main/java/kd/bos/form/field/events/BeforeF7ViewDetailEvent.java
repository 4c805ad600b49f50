// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field.events;

import java.util.EventObject;

/** A user asks to view the detail of the base data a field holds; a listener may cancel the default view. */
public class BeforeF7ViewDetailEvent extends EventObject {
    private final Object pkId;
    private boolean cancel;
    public BeforeF7ViewDetailEvent(Object source, Object pkId) { super(source); this.pkId = pkId; }
    public Object getPkId() { return pkId; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
