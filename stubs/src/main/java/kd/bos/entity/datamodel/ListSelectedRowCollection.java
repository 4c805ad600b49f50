// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection extends java.util.ArrayList<ListSelectedRow> {
    public Object[] getPrimaryKeyValues() { return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(); }
    /** The rows' indexes in the list. */
    public int[] getRowKeys() { return stream().mapToInt(ListSelectedRow::getRowKey).toArray(); }
}
