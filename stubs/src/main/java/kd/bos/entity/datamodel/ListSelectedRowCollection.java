// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection extends java.util.ArrayList<ListSelectedRow> {
    public Object[] getPrimaryKeyValues() { return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(); }
    /** The rows' indexes in the list. */
    public int[] getRowKeys() { return stream().mapToInt(ListSelectedRow::getRowKey).toArray(); }

    private boolean clearFlag;
    /** Whether the receiver clears its earlier selection first. */
    public void setClearFlag(boolean clearFlag) { this.clearFlag = clearFlag; }
}
