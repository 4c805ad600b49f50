// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** The grid's rows were bound to the client. */
public class EntryGridBindDataEvent extends EventObject {
    public EntryGridBindDataEvent(Object source) { this(source, new java.util.HashMap<>()); }
    private final java.util.Map<String, Object> data = new java.util.HashMap<>();
    public EntryGridBindDataEvent(Object source, java.util.Map<String, Object> data) { super(source); if (data != null) this.data.putAll(data); }
    /** The grid's data as sent to the client: "dataindex" (field to place in a row) and "rows". */
    public java.util.Map<String, Object> getData() { return data; }
}
