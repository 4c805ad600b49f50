// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

import java.util.EventObject;

/** The end of a mobile list's selection, with the chosen data. */
public class EndSelectEvent extends EventObject {
    private final Object data;

    public EndSelectEvent(Object source, Object data) { super(source); this.data = data; }
    public Object getData() { return data; }
}
