// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A whole-number (long) field's property. */
public class LongProp extends DynamicProperty {
    public LongProp(String name) { super(name, Long.class); }
    private boolean refId;
    /** Whether the long holds a reference's id. */
    public boolean isRefId() { return refId; }
    public void setRefId(boolean refId) { this.refId = refId; }
}
