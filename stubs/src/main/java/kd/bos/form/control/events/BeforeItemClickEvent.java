// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {
    private boolean cancel;
    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) { super(source, itemKey, operationKey); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
