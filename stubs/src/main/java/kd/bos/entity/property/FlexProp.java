// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

/** A flexible (assistant dimension) field property. */
public class FlexProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public FlexProp() { this(null); }
    public FlexProp(String name) { super(name, Object.class); }
}
