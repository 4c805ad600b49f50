// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

/** A plain value property stored in its own column (alias), with a default value; it may be the primary key. */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private Object defaultValue;
    private boolean primaryKey;

    public DynamicSimpleProperty(String name, Class<?> propertyType) { super(name, propertyType); }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() { return defaultValue; }
    public boolean isPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(boolean primaryKey) { this.primaryKey = primaryKey; }

    public DynamicSimpleProperty(String name, Class<?> propertyType, String alias) {
        super(name, propertyType);
        setAlias(alias);
    }
}
