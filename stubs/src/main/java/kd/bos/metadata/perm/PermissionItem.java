// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.perm;

/** A permission item bound to an entity (the id of a "perm_permitem" row) at its place in the list. */
public class PermissionItem {
    private String id;
    private String itemId;
    private int index;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
}
