// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.rule.BizRule;

/** An entity (header, entry, sub entry) of the metadata: its fields are the items whose parent it is. */
public class Entity<T, E> extends EntityItem<T> {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private final List<BizRule> rules = new ArrayList<>();
    private String pkId;

    public List<EntityItem<?>> getItems() { return items; }
    public List<BizRule> getRules() { return rules; }
    public String getPkId() { return pkId; }
    public void setPkId(String pkId) { this.pkId = pkId; }
}
