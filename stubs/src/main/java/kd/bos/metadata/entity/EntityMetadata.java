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
    private String inheritPath = "";
    private List<EntityItem<?>> items = new ArrayList<>();

    public String getInheritPath() { return inheritPath; }
    public void setInheritPath(String inheritPath) { this.inheritPath = inheritPath; }
    public List<EntityItem<?>> getItems() { return items; }

    /** The root entity (the item without parent). */
    public MainEntity getRootEntity() {
        for (EntityItem<?> i : items) if (i instanceof MainEntity && (i.getParentId() == null || i.getParentId().isEmpty())) return (MainEntity) i;
        return null;
    }
    /**
     * The runtime type: the header's type (its table as alias) holds each entry's type as a collection
     * property (the entry's table as alias); each field is a property of its entity's type, stored in its
     * column (alias); a base-data field is a reference whose object is not stored itself, only its id.
     */
    public kd.bos.entity.MainEntityType buildDataEntityType() {
        MainEntity root = getRootEntity();
        String name = root == null ? getKey() : root.getKey();
        kd.bos.entity.MainEntityType main;
        if (root instanceof BaseEntity) {
            main = new kd.bos.entity.BasedataEntityType(name, ((BaseEntity) root).getNumberProperty(), ((BaseEntity) root).getNameProperty());
        } else if (root instanceof BillEntity) {
            main = new kd.bos.entity.BillEntityType(name, ((BillEntity) root).getBillNo());
        } else {
            main = new kd.bos.entity.MainEntityType(name);
        }
        main.setDisplayName(getName() != null ? getName() : root != null ? root.getName() : null);
        Map<String, DynamicObjectType> byId = new HashMap<>();
        for (Entity<?, ?> e : getEntitys()) {
            DynamicObjectType t = e == root ? main : new kd.bos.entity.EntryType(e.getKey());
            t.setAlias(e.getTableName());
            byId.put(e.getId(), t);
            main.getAllEntities().put(e.getKey(), t);
        }
        // the entries and fields as properties in the order of the design's items
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                Entity<?, ?> e = (Entity<?, ?>) item;
                if (e == root || !(e instanceof EntryEntity)) continue;
                String parentId = e instanceof SubEntryEntity && ((SubEntryEntity) e).getParentEntryId() != null
                        ? ((SubEntryEntity) e).getParentEntryId() : e.getParentId();
                DynamicObjectType owner = byId.getOrDefault(parentId, main);
                DynamicObjectType entryType = byId.get(e.getId());
                entryType.setParent(owner);
                DynamicCollectionProperty entryProp = new kd.bos.entity.property.EntryProp(e.getKey(), entryType);
                entryProp.setDisplayName(e.getName());
                owner.registerSimpleProperty(entryProp);
                continue;
            }
            if (!(item instanceof Field)) continue;
            Field<?> field = (Field<?>) item;
            DynamicObjectType owner = byId.get(field.getParentId());
            if (owner == null) continue;
            DynamicProperty prop;
            if (field.getBaseEntityNumber() != null) {
                // the reference object itself is not stored: its id is, in the field's column
                // its type: the referenced entity's number and name, named as the host's base data names them (a lightweight reference type)
                kd.bos.entity.MainEntityType ref = new kd.bos.entity.MainEntityType(field.getBaseEntityNumber());
                ref.setDisplayName(new kd.bos.dataentity.entity.LocaleString(field.getBaseEntityNumber()));
                for (String[] f : new String[][] {{"number", "fnumber", "编码"}, {"name", "fname", "名称"}}) {
                    kd.bos.entity.property.FieldProp p = new kd.bos.entity.property.FieldProp(f[0], Object.class, f[1], "0");
                    p.setDisplayName(new kd.bos.dataentity.entity.LocaleString(f[2]));
                    ref.registerSimpleProperty(p);
                    ref.getAllFields().put(f[0], p);
                }
                prop = new kd.bos.entity.property.BasedataFieldProp(field.getKey(), ref, field.getFieldName());
                prop.setDbIgnore(true);
            } else {
                prop = new kd.bos.entity.property.FieldProp(field.getKey(), Object.class, field.getFieldName(), kd.bos.entity.property.FieldProp.compareGroupOf(field.getClass().getSimpleName()));
            }
            prop.setDisplayName(field.getName());
            prop.setTableGroup(field.getTableGroup());
            owner.registerSimpleProperty(prop);
            main.getAllFields().put(field.getKey(), prop);
        }
        return main;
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

    @Override
    public String getKey() { return super.getKey() != null || getRootEntity() == null ? super.getKey() : getRootEntity().getKey(); }
    /** The design's name, else its root entity's (as the key). */
    @Override public kd.bos.dataentity.entity.LocaleString getName() { return super.getName() != null || getRootEntity() == null ? super.getName() : getRootEntity().getName(); }
    // id, key, app and master are AbstractMetadata's: no fields here that would hide them
    private String dBRouteKey;
    public String getDBRouteKey() { return dBRouteKey; }
    public void setDBRouteKey(String dBRouteKey) { this.dBRouteKey = dBRouteKey; }
    public EntryEntity getEntryById(String id) { for (EntityItem<?> i : items) if (i instanceof EntryEntity && i.getId() != null && i.getId().equals(id)) return (EntryEntity) i; return null; }
    /** The field item with the id, or null. */
    public kd.bos.metadata.entity.commonfield.Field<?> getFieldById(String id) {
        for (EntityItem<?> i : items) if (i instanceof kd.bos.metadata.entity.commonfield.Field && id != null && id.equals(i.getId())) return (kd.bos.metadata.entity.commonfield.Field<?>) i;
        return null;
    }
    /** Indexes the items and puts each into its entity's items. */
    @Override public void createIndex(boolean rebuild) { super.createIndex(rebuild); for (EntityItem<?> i : items) if (i instanceof Entity) ((Entity<?, ?>) i).getItems().clear(); for (EntityItem<?> i : items) { kd.bos.metadata.AbstractElement p = i.getParentId() == null ? null : getItemById(i.getParentId()); if (p instanceof Entity && p != i) ((Entity<?, ?>) p).getItems().add(i); } }
    private boolean enableGlobalExtLimits;
    private java.util.List<kd.bos.metadata.extensible.ExtElement> extElements = new java.util.ArrayList<>();
    public boolean isEnableGlobalExtLimits() { return enableGlobalExtLimits; }
    public void setEnableGlobalExtLimits(boolean enableGlobalExtLimits) { this.enableGlobalExtLimits = enableGlobalExtLimits; }
    public java.util.List<kd.bos.metadata.extensible.ExtElement> getExtElements() { return extElements; }
    public void setExtElements(java.util.List<kd.bos.metadata.extensible.ExtElement> extElements) { this.extElements = extElements; }
}
