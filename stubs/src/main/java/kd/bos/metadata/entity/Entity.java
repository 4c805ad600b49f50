// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** An entity (the main entity or an entry) of an entity's metadata. */
public class Entity<T, E> extends EntityItem<T> {
    private String tableName;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    private String mainOrg;
    private String dbRoute;
    private boolean template;
    private int pkType;
    private kd.bos.metadata.perm.PermissionDimension permissionDimension;
    private final java.util.List<EntityItem<?>> children = new java.util.ArrayList<>();
    public String getMainOrg() { return mainOrg; }
    public void setMainOrg(String mainOrg) { this.mainOrg = mainOrg; }
    public String getdbRoute() { return dbRoute; }
    public void setdbRoute(String dbRoute) { this.dbRoute = dbRoute; }
    public boolean isTemplate() { return template; }
    public void setTemplate(boolean template) { this.template = template; }
    public int getPkType() { return pkType; }
    public void setPkType(int pkType) { this.pkType = pkType; }
    public kd.bos.metadata.perm.PermissionDimension getPermissionDimension() { return permissionDimension; }
    public void setPermissionDimension(kd.bos.metadata.perm.PermissionDimension permissionDimension) { this.permissionDimension = permissionDimension; }
    /** The fields and entries under this entity (made by createIndex of its metadata's callers). */
    public java.util.List<EntityItem<?>> getItems() { return children; }
}
