// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

import java.util.EventObject;

/** A click on a row of a list: the row's index. */
public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;

    public ListRowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() { return row; }
    public ListRowClickEvent(Object source) { this(source, -1); }
    private boolean cancel;
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
