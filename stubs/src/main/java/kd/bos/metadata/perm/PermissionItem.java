// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.perm;

/** A permission item an entity checks. */
public class PermissionItem {
    private String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    private String index;
    public String getIndex() { return index; }
    public void setIndex(String index) { this.index = index; }
    private String itemId;
    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public void setIndex(int index) { this.index = String.valueOf(index); }
}
