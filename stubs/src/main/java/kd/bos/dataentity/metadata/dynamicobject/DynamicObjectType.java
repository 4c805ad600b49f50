// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A named type of data object; its properties are those registered on it. */
public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {
    private String name;
    private String alias;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType() { }
    public DynamicObjectType(String name) { this.name = name; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }

    public DynamicProperty registerSimpleProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
        return property;
    }

    /** The property of the name, matched ignoring case as the host does. */
    public DynamicProperty getProperty(String name) {
        DynamicProperty p = properties.get(name);
        if (p == null && name != null) for (DynamicProperty q : properties.values()) if (q.getName().equalsIgnoreCase(name)) return q;
        return p;
    }
    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection list = new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }
    private DynamicObjectType parent;
    private boolean dbIgnore;

    public DynamicObjectType getParent() { return parent; }
    public void setParent(DynamicObjectType parent) { this.parent = parent; }
    public boolean isDbIgnore() { return dbIgnore; }
    public void setDbIgnore(boolean dbIgnore) { this.dbIgnore = dbIgnore; }

    /** The property by name, ignoring case as the host does; null when none. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p == null && name != null) {
            for (DynamicProperty q : getProperties()) if (q.getName().equalsIgnoreCase(name)) return q;
        }
        return p;
    }
    private final java.util.Map<String, DynamicObjectType> allEntities = new java.util.LinkedHashMap<String, DynamicObjectType>() {
        @Override public DynamicObjectType get(Object key) { return computeIfAbsent((String) key, k -> new kd.bos.entity.EntryType(k)); }
    };
    /** The entity's entries by key; an entry asked for is made on first use. */
    public java.util.Map<String, DynamicObjectType> getAllEntities() { return allEntities; }
    /** The database route of the entity's table; a main entity type holds its own. */
    public String getDBRouteKey() { return null; }
    /** Registers a simple property of the name and type with its default value. */
    public DynamicProperty registerProperty(String name, Class<?> propertyType, Object defaultValue, boolean readOnly) {
        return registerSimpleProperty(new DynamicSimpleProperty(name, propertyType, defaultValue));
    }
    private kd.bos.dataentity.entity.LocaleString displayName;
    /** The type's shown name (a business object's name). */
    @Override public kd.bos.dataentity.entity.LocaleString getDisplayName() { return displayName; }
    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) { this.displayName = displayName; }
    /** The primary key: the property "id", else the first one. */
    public DynamicProperty getPrimaryKey() {
        DynamicProperty id = getProperty("id");
        return id != null || properties.isEmpty() ? id : properties.values().iterator().next();
    }
    /** Registers a collection property (an entry): its rows' type becomes one of the entities. */
    public DynamicProperty registerCollectionProperty(DynamicProperty property) {
        if (property instanceof kd.bos.entity.property.EntryProp && ((kd.bos.entity.property.EntryProp) property).getDynamicCollectionItemPropertyType() != null) {
            getAllEntities().put(property.getName(), ((kd.bos.entity.property.EntryProp) property).getDynamicCollectionItemPropertyType());
        }
        return registerSimpleProperty(property);
    }
    /** Lists this type's properties on another type too (they stay this type's). */
    public void copyPropertiesTo(DynamicObjectType other) { for (DynamicProperty p : properties.values()) other.properties.put(p.getName(), p); }
    /** The per-language rows property ("MultiLanguageText"), or null. */
    public DynamicCollectionProperty getLocaleProperty() {
        for (DynamicProperty p : properties.values()) if (p instanceof DynamicCollectionProperty && "MultiLanguageText".equalsIgnoreCase(p.getName())) return (DynamicCollectionProperty) p;
        return null;
    }
}
