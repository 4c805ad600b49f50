// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;

/** The design of a business object's data: its entities, entries and fields, flat, linked by parent id. */
public class EntityMetadata extends AbstractMetadata {
    private String id;
    private String key;
    private String bizappId;
    private String inheritPath = "";
    private String masterId;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
    public String getInheritPath() { return inheritPath; }
    public void setInheritPath(String inheritPath) { this.inheritPath = inheritPath; }
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }
    public List<EntityItem<?>> getItems() { return items; }

    public MainEntity getRootEntity() {
        for (EntityItem<?> item : items) if (item instanceof MainEntity) return (MainEntity) item;
        return null;
    }

    /** The runtime type: the root entity's table and fields, each entry a collection of its own type. */
    public MainEntityType buildDataEntityType() {
        MainEntity root = getRootEntity();
        if (root == null) return null;
        MainEntityType type = new MainEntityType(key);
        type.setAlias(root.getTableName());
        Map<String, DynamicObjectType> types = new HashMap<>();
        types.put(root.getId(), type);
        for (EntityItem<?> item : items) {
            if (item instanceof EntryEntity) {
                EntryEntity entry = (EntryEntity) item;
                DynamicObjectType entryType = new DynamicObjectType(entry.getKey());
                entryType.setAlias(entry.getTableName());
                types.put(entry.getId(), entryType);
            }
        }
        for (EntityItem<?> item : items) {
            if (item instanceof EntryEntity) {
                String parent = item instanceof SubEntryEntity ? ((SubEntryEntity) item).getParentEntryId() : item.getParentId();
                DynamicObjectType owner = types.getOrDefault(parent, type);
                DynamicObjectType entryType = types.get(item.getId());
                entryType.setParent(owner);
                owner.registerSimpleProperty(new DynamicCollectionProperty(item.getKey(), entryType));
            }
        }
        for (EntityItem<?> item : items) {
            if (item instanceof Field) {
                Field<?> field = (Field<?>) item;
                DynamicObjectType owner = types.getOrDefault(field.getParentId(), type);
                DynamicProperty prop;
                if (field.getBaseEntityNumber() != null) {
                    // the reference object itself is not stored: its id is, in the field's column
                    prop = new DynamicComplexProperty(field.getKey(), new DynamicObjectType(field.getBaseEntityNumber()), field.getFieldName());
                    prop.setDbIgnore(true);
                } else {
                    prop = new DynamicSimpleProperty(field.getKey(), Object.class, field.getFieldName());
                }
                prop.setDisplayName(field.getName());
                prop.setTableGroup(field.getTableGroup());
                owner.registerSimpleProperty(prop);
            }
        }
        return type;
    }
    public void setItems(List<EntityItem<?>> items) { this.items = items == null ? new ArrayList<>() : items; }
    @Override protected List<? extends AbstractElement> elements() { return items; }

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
}
