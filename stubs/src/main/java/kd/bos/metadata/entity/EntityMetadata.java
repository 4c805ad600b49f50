// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

/** An entity's metadata: its items, the first being the root (header) entity. */
public class EntityMetadata {
    private String id;
    private String key;
    private final List<EntityItem<?>> items = new ArrayList<>();
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public List<EntityItem<?>> getItems() { return items; }
    public Entity<?, ?> getRootEntity() { return items.isEmpty() ? null : (Entity<?, ?>) items.get(0); }
    public EntityItem<?> getItemById(String itemId) {
        for (EntityItem<?> item : items) if (itemId.equals(item.getId())) return item;
        return null;
    }
    public void createIndex(boolean rebuild) { }
}
