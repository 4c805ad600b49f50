// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on a grid cell: its row and field. */
public class CellClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final String fieldKey;
    public CellClickEvent(Object source, int row, String fieldKey) { super(source); this.row = row; this.fieldKey = fieldKey; }
    public int getRow() { return row; }
    public String getFieldKey() { return fieldKey; }
}
