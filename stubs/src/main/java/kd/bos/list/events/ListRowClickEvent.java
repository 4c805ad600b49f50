// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

import java.util.EventObject;

/** A click on a row of a list. */
public class ListRowClickEvent extends EventObject {
    private final int row;
    public ListRowClickEvent(Object source, int row) { super(source); this.row = row; }
    public int getRow() { return row; }
}
