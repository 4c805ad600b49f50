// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;
import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.entity.rule.BizRule;

/** An entity (the main entity or an entry) of an entity's metadata. */
public class Entity<T, E> extends EntityItem<T> {
    private String tableName;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    private final List<EntityItem<?>> items = new ArrayList<>();
    private final List<BizRule> rules = new ArrayList<>();
    private String pkId;

    public List<EntityItem<?>> getItems() { return items; }
    public List<BizRule> getRules() { return rules; }
    public String getPkId() { return pkId; }
    public void setPkId(String pkId) { this.pkId = pkId; }
}
