// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;
import java.util.EventObject;

public class BeforeFieldPostBackEvent extends java.util.EventObject {
    private final String key;
    private final Object value;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, Object value) { super(source); this.key = key; this.value = value; }
    public String getKey() { return key; }
    public Object getValue() { return value; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public void setValue(Object value) { this.value = value; }
}
