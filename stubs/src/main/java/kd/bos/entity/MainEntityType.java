// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The runtime type of a business object: its main table (alias), fields and entries. */
public class MainEntityType extends EntityType {
    public MainEntityType() { }

    public MainEntityType(String name) { super(name); }
    private final Map<String, DynamicObjectType> allEntities = new LinkedHashMap<>();
    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();

    public Map<String, DynamicObjectType> getAllEntities() { return allEntities; }
    public Map<String, IDataEntityProperty> getAllFields() { return allFields; }
    private String dbRouteKey;

    /** The database route of the entity's tables. */
    public String getDBRouteKey() { return dbRouteKey; }
    public void setDBRouteKey(String dbRouteKey) { this.dbRouteKey = dbRouteKey; }
    /** A copy of the type: same name, table, route, properties, entities and fields. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setDBTableName(getDBTableName());
        copy.setDBRouteKey(dbRouteKey);
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : getProperties()) copy.registerSimpleProperty(p);
        copy.allEntities.putAll(allEntities);
        copy.allFields.putAll(allFields);
        return copy;
    }
    /** The entity's own fields by name (not its entries'): those registered as fields, else the simple properties. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        if (!allFields.isEmpty()) {
            for (Map.Entry<String, IDataEntityProperty> f : allFields.entrySet()) if (getProperty(f.getKey()) != null) map.put(f.getKey(), f.getValue());
            return map;
        }
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : getProperties()) map.put(p.getName(), p);
        return map;
    }
}
