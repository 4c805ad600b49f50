// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty implements kd.bos.dataentity.metadata.IDataEntityProperty {
    private final String name;
    private final Class<?> propertyType;
    private DynamicObjectType parent;

    public DynamicProperty(String name, Class<?> propertyType) { this.name = name; this.propertyType = propertyType; }
    public String getName() { return name; }
    public Class<?> getPropertyType() { return propertyType; }
    public DynamicObjectType getParent() { return parent; }
    void setParent(DynamicObjectType parent) { this.parent = parent; }
}
