// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel.events;

/** The rows of an entry were deleted. */
public class AfterDeleteRowEventArgs extends java.util.EventObject {
    private final String entryKey;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(Object source, String entryKey, int[] rowIndexs) {
        super(source);
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    public String getEntryKey() { return entryKey; }
    public int[] getRowIndexs() { return rowIndexs; }
}
