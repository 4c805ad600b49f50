// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

import java.util.EventObject;

/** A click or double click on a list row. */
public class ListRowClickEvent extends EventObject {
    public ListRowClickEvent(Object source) { super(source); }
    private boolean cancel;
    private int row = -1;
    public ListRowClickEvent(Object source, int row) { super(source); this.row = row; }
    public int getRow() { return row; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
