// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A big integer field's property. */
public class BigIntProp extends DynamicProperty {
    public BigIntProp() { this(null); }
    public BigIntProp(String name) { super(name, Long.class); }
}
