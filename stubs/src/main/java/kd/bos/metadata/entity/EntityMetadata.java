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
    public Entity getRootEntity() {
        for (EntityItem<?> i : items) if (i instanceof Entity && (i.getParentId() == null || i.getParentId().isEmpty())) return (Entity) i;
        return null;
    }
}
