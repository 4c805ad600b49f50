// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** An entity (the header or an entry) with its table. */
public class Entity<T, F> extends EntityItem<T> {
    private String tableName;
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
}
