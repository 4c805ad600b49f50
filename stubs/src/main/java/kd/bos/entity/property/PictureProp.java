// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A picture property of an entity type. */
public class PictureProp extends DynamicProperty {
    public PictureProp(String name) { super(name, String.class); }
}
