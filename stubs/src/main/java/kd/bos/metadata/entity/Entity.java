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
    public String getPkId() { return pkId; }
    public void setPkId(String pkId) { this.pkId = pkId; }
}
