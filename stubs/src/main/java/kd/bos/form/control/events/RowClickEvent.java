// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private final int row;
    public RowClickEvent(Object source, int row) { super(source); this.row = row; }
    public int getRow() { return row; }
}
