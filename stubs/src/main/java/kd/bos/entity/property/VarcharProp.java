// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A variable-length text property. */
public class VarcharProp extends DynamicProperty {
    public VarcharProp(String name) { super(name, String.class); }
}
