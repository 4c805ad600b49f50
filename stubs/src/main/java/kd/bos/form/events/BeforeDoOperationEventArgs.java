// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

/** Before an operation runs: its source (the operation) and whether a plug-in cancels it. */
public class BeforeDoOperationEventArgs {
    private final Object source;
    private boolean cancel;

    public BeforeDoOperationEventArgs() { this(null); }
    public BeforeDoOperationEventArgs(Object source) { this.source = source; }

    public Object getSource() { return source; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
