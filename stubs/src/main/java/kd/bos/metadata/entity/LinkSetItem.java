// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** A linked entry of a bill's conversion settings: the entry (by key) whose source rows are tracked, and its table. */
public class LinkSetItem {
    private String parentEntityKey;
    private String tableName;

    public String getParentEntityKey() { return parentEntityKey; }
    public void setParentEntityKey(String key) { this.parentEntityKey = key; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }

    /** The link entry under the tracked entry of the design, or null when the design has no such entry or no table is set. */
    public LinkEntryEntity createLinkEntryEntity(EntityMetadata meta) {
        if (tableName == null || tableName.isEmpty()) return null;
        for (Entity<?, ?> e : meta.getEntitys()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(parentEntityKey)) {
                LinkEntryEntity link = new LinkEntryEntity();
                link.setId(e.getId() + "_lk");
                link.setKey(e.getKey() + "_lk");
                link.setParentId(e.getId());
                link.setTableName(tableName);
                return link;
            }
        }
        return null;
    }
}
