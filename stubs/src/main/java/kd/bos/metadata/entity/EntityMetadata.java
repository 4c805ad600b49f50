// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;

/** An entity's metadata: its items are the entity, its entries and fields. */
public class EntityMetadata extends AbstractMetadata {
    private List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() { return items; }
    public void setItems(List<EntityItem<?>> items) { this.items = items == null ? new ArrayList<>() : items; }
    @Override protected List<? extends AbstractElement> elements() { return items; }

    /** The root entity (the item without parent). */
    public MainEntity getRootEntity() {
        for (EntityItem<?> i : items) if (i instanceof MainEntity && (i.getParentId() == null || i.getParentId().isEmpty())) return (MainEntity) i;
        return null;
    }

    public void addItem(EntityItem<?> item) {
        items.add(item);
        EntityItem<?> parent = item.getParentId() == null ? null : getItemById(item.getParentId());
        if (parent instanceof Entity) ((Entity<?, ?>) parent).getItems().add(item);
    }

    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) if (item.getId() != null && item.getId().equals(id)) return item;
        return null;
    }

    public Field<?> getFieldByKey(String key) {
        for (EntityItem<?> item : items) if (item instanceof Field && key != null && key.equalsIgnoreCase(item.getKey())) return (Field<?>) item;
        return null;
    }

    public List<Entity<?, ?>> getEntitys() {
        List<Entity<?, ?>> list = new ArrayList<>();
        for (EntityItem<?> item : items) if (item instanceof Entity) list.add((Entity<?, ?>) item);
        return list;
    }

    @Override
    public String getKey() { return super.getKey() != null || getRootEntity() == null ? super.getKey() : getRootEntity().getKey(); }
    /** The runtime type: the header's type holds the entries' types; each field is a property of its entity's type. */
    public kd.bos.entity.MainEntityType buildDataEntityType() {
        MainEntity root = getRootEntity();
        String name = root == null ? getKey() : root.getKey();
        kd.bos.entity.MainEntityType main;
        if (root instanceof BillEntity) {
            main = new kd.bos.entity.BillEntityType(name, ((BillEntity) root).getBillNo());
        } else if (root instanceof BaseEntity) {
            main = new kd.bos.entity.BasedataEntityType(name, ((BaseEntity) root).getNumberProperty(), ((BaseEntity) root).getNameProperty());
        } else {
            main = new kd.bos.entity.MainEntityType(name);
        }
        java.util.Map<String, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType> byId = new java.util.HashMap<>();
        for (Entity<?, ?> e : getEntitys()) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = e == root ? main : new kd.bos.entity.EntryType(e.getKey());
            byId.put(e.getId(), t);
            main.getAllEntities().put(e.getKey(), t);
        }
        for (EntityItem<?> item : items) {
            if (!(item instanceof Field) || byId.get(item.getParentId()) == null) continue;
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(item.getKey(), Object.class);
            byId.get(item.getParentId()).registerSimpleProperty(p);
            main.getAllFields().put(item.getKey(), p);
        }
        return main;
    }
    private String id;
    private String key;
    private String bizappId;
    private String inheritPath = "";
    private String masterId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setKey(String key) { this.key = key; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
    public String getInheritPath() { return inheritPath; }
    public void setInheritPath(String inheritPath) { this.inheritPath = inheritPath; }
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }
}
