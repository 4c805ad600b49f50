// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** The type of an entity's data objects. */
public class MainEntityType extends kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType {
    public MainEntityType() { }
    public MainEntityType(String name) { super(name); }
}
