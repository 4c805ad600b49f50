// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A field's value posted back from the client, before the model takes it. */
public class BeforeFieldPostBackEvent extends EventObject {
    private final String key;
    private Object value;

    public BeforeFieldPostBackEvent(Object source, String key, Object value) { super(source); this.key = key; this.value = value; }
    public String getKey() { return key; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }

    private boolean cancel;
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
