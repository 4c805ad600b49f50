// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private final List<Integer> newRows;
    public SelectRowsEvent(Object source, List<Integer> newRows) { super(source); this.newRows = newRows; }
    public List<Integer> getNewRows() { return newRows; }
}
