// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;

/** An entity's metadata: its items are the entity, its entries and fields. */
public class EntityMetadata extends AbstractMetadata {
    private List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() { return items; }
    public void setItems(List<EntityItem<?>> items) { this.items = items == null ? new ArrayList<>() : items; }
    @Override protected List<? extends AbstractElement> elements() { return items; }

    /** The root entity (the item without parent). */
    public MainEntity getRootEntity() {
        for (EntityItem<?> i : items) if (i instanceof MainEntity) return (MainEntity) i;
        return null;
    }

    @Override
    public EntityItem<?> getItemById(String idOrKey) { return (EntityItem<?>) super.getItemById(idOrKey); }
    private String dBRouteKey;
    public String getDBRouteKey() { return dBRouteKey; }
    public void setDBRouteKey(String dBRouteKey) { this.dBRouteKey = dBRouteKey; }
    /** The entities (main entity and entries). */
    public List<Entity<?, ?>> getEntitys() { List<Entity<?, ?>> list = new ArrayList<>(); for (EntityItem<?> i : items) if (i instanceof Entity) list.add((Entity<?, ?>) i); return list; }
    public EntryEntity getEntryById(String id) { for (EntityItem<?> i : items) if (i instanceof EntryEntity && i.getId() != null && i.getId().equals(id)) return (EntryEntity) i; return null; }
    public kd.bos.metadata.entity.commonfield.Field<?> getFieldByKey(String key) { for (EntityItem<?> i : items) if (i instanceof kd.bos.metadata.entity.commonfield.Field && key != null && key.equalsIgnoreCase(i.getKey())) return (kd.bos.metadata.entity.commonfield.Field<?>) i; return null; }
    public kd.bos.metadata.entity.commonfield.Field<?> getFieldById(String id) { for (EntityItem<?> i : items) if (i instanceof kd.bos.metadata.entity.commonfield.Field && id != null && id.equals(i.getId())) return (kd.bos.metadata.entity.commonfield.Field<?>) i; return null; }
    /** Indexes the items and puts each into its entity's items. */
    @Override public void createIndex(boolean rebuild) { super.createIndex(rebuild); for (EntityItem<?> i : items) if (i instanceof Entity) ((Entity<?, ?>) i).getItems().clear(); for (EntityItem<?> i : items) { kd.bos.metadata.AbstractElement p = i.getParentId() == null ? null : getItemById(i.getParentId()); if (p instanceof Entity && p != i) ((Entity<?, ?>) p).getItems().add(i); } }
}
