// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The runtime type of a business object: its main table (alias), fields and entries. */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType() { }

    public MainEntityType(String name) { super(name); }
}
