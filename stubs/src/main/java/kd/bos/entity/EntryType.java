// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    public EntryType() { }
    public EntryType(String name) { super(name); }
}
