// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

/** An item-class (entity of a type chosen per row) field property. */
public class ItemClassProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public ItemClassProp() { this(null); }
    public ItemClassProp(String name) { super(name, Object.class); }
}
