// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

/** The primary key property. */
public class PKFieldProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public PKFieldProp() { this(null); }
    public PKFieldProp(String name) { super(name, Object.class); }
}
