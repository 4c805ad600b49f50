// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A check box field's property. */
public class BooleanProp extends FieldProp {
    public BooleanProp(String name) { super(name, Boolean.class); }
    public BooleanProp() { this(null); }
}
