// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;

/** A reference to a data object of another type, its id stored in this property's column (alias). */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private final DynamicObjectType complexType;

    public DynamicComplexProperty(String name, DynamicObjectType complexType, String alias) {
        super(name, Object.class);
        this.complexType = complexType;
        setAlias(alias);
    }

    @Override
    public DynamicObjectType getComplexType() { return complexType; }
}
