// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

/** A list column showing a field. */
public class ListColumn implements IListColumn {
    private String listFieldKey;

    public ListColumn() { }
    public ListColumn(String listFieldKey) { this.listFieldKey = listFieldKey; }

    @Override
    public String getListFieldKey() { return listFieldKey; }
    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
}
