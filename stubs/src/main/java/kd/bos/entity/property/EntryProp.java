// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The property of an entry: a collection property whose rows are of the item type. */
public class EntryProp extends DynamicCollectionProperty {
    public EntryProp() { this(null, null); }
    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
    private int defaultRows;
    public int getDefaultRows() { return defaultRows; }
    public void setDefaultRows(int defaultRows) { this.defaultRows = defaultRows; }
}
