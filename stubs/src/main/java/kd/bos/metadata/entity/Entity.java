// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** An entity (the main entity or an entry) of an entity's metadata. */
public class Entity extends EntityItem<Object> {
    private String tableName;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
}
