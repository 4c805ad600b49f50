// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final HyperLinkClickEvent event;
    private boolean cancel;
    public HyperLinkClickArgs(HyperLinkClickEvent event) { this.event = event; }
    public HyperLinkClickEvent getHyperLinkClickEvent() { return event; }
    public String getFieldName() { return event.getFieldName(); }
    public int getRowIndex() { return event.getRowIndex(); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
