// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of an entity's data objects. */
public class MainEntityType extends kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType {

    public MainEntityType() { }
    public MainEntityType(String name) { super(name); allEntities.put(name, this); }
    private final Map<String, DynamicObjectType> allEntities = new LinkedHashMap<>();
    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();

    public Map<String, DynamicObjectType> getAllEntities() { return allEntities; }
    public Map<String, IDataEntityProperty> getAllFields() { return allFields; }
}
