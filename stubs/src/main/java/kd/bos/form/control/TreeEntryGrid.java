// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

/** The grid of a tree entry: rows are children of rows; a child row is inserted after its parent's rows. */
public class TreeEntryGrid extends EntryGrid {
    /** Expands the row's children on the client. */
    public void expand(int row) { record("expand", row); }
    public void expand(int[] rows) { record("expand", java.util.Arrays.toString(rows)); }
}
