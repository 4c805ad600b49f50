// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A date-time property. */
public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name) { super(name, java.util.Date.class); }
}
