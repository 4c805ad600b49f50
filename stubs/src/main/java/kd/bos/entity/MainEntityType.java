// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The runtime type of an entity: its entity types (header and entries) and all their fields by key. */
public class MainEntityType extends DynamicObjectType {
    private final Map<String, DynamicObjectType> allEntities = new LinkedHashMap<>();
    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();

    public MainEntityType() { }
    public MainEntityType(String name) { super(name); allEntities.put(name, this); }

    public Map<String, DynamicObjectType> getAllEntities() { return allEntities; }
    public Map<String, IDataEntityProperty> getAllFields() { return allFields; }
}
