// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** The grid's rows were bound to the client. */
public class EntryGridBindDataEvent extends EventObject {
    private final java.util.Map<String, Object> data;
    public EntryGridBindDataEvent(Object source) { this(source, new java.util.HashMap<>()); }
    public EntryGridBindDataEvent(Object source, java.util.Map<String, Object> data) { super(source); this.data = data; }
    /** The data sent to the client ("rows", ...); a listener may change it. */
    public java.util.Map<String, Object> getData() { return data; }
}
