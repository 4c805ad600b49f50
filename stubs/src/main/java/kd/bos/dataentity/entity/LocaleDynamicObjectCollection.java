// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The per-language rows of a multi-language object. */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    public LocaleDynamicObjectCollection(DynamicObjectType itemType, Object parent) { super(itemType, parent); }
}
