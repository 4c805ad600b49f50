// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The property of an entry: its rows are of the item type. */
public class EntryProp extends DynamicProperty {
    private DynamicObjectType itemType;

    public EntryProp() { this(null, null); }
    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, kd.bos.dataentity.entity.DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() { return itemType; }

    public kd.bos.dataentity.metadata.IDataEntityType getItemType() { return itemType; }
    private int defaultRows;
    public int getDefaultRows() { return defaultRows; }
    public void setDefaultRows(int defaultRows) { this.defaultRows = defaultRows; }
}
