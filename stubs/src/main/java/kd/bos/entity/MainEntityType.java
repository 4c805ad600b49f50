// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of an entity's main data object. */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType() { }
    public MainEntityType(String name) { super(name); }
}
