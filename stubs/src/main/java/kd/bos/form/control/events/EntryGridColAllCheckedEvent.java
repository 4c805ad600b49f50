// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A check (or uncheck) of a column's "all" box. */
public class EntryGridColAllCheckedEvent extends EventObject {
    private final String colKey;
    private final boolean checked;
    public EntryGridColAllCheckedEvent(Object source, String colKey, boolean checked) { super(source); this.colKey = colKey; this.checked = checked; }
    public String getColKey() { return colKey; }
    public boolean isChecked() { return checked; }
    private boolean cancel;
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
