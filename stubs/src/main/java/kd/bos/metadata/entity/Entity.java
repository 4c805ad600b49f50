// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.entity.rule.BizRule;

/** An entity or entry of a design: its table and the items (fields, sub-entries) in it. */
public class Entity<T, I> extends EntityItem<T> {
    private String tableName;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public List<EntityItem<?>> getItems() { return items; }
    private final List<BizRule> rules = new ArrayList<>();
    private String pkId;
    public List<BizRule> getRules() { return rules; }

    /** The element's persistent id; one saved without its own is known by its id. */
    public String getPkId() { return pkId != null ? pkId : getId(); }
    public void setPkId(String pkId) { this.pkId = pkId; }
    private final List<SplitTable> splitTables = new ArrayList<>();

    /** The tables the entity's fields are split into besides its own. */
    public List<SplitTable> getSplitTables() { return splitTables; }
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
    /** The entity's runtime type: its key as name, its table, its database route (default: basedata). */
    public kd.bos.entity.MainEntityType buildDataEntityType() {
        kd.bos.entity.MainEntityType t = new kd.bos.entity.MainEntityType(getKey());
        t.setDBTableName(tableName);
        t.setDBRouteKey(dbRoute == null || dbRoute.isEmpty() ? kd.bos.db.DBRoute.basedata.getRouteKey() : dbRoute);
        return t;
    }
    public void setRules(List<BizRule> rules) { this.rules.clear(); if (rules != null) this.rules.addAll(rules); }
}
