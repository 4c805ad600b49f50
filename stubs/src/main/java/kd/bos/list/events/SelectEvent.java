// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

import java.util.EventObject;

/** A mobile list's event with its data. */
public class SelectEvent extends EventObject {
    private final Object data;

    public SelectEvent(Object source, Object data) { super(source); this.data = data; }
    public Object getData() { return data; }
}
