// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) { super(source); this.param = param; }
    public Object getParam() { return param; }
}
