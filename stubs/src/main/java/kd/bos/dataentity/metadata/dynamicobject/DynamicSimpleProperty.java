// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

/** A plain value property stored in its own column (alias). */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    public DynamicSimpleProperty(String name, Class<?> propertyType) { super(name, propertyType); }

    public DynamicSimpleProperty(String name, Class<?> propertyType, String alias) {
        super(name, propertyType);
        setAlias(alias);
    }
}
