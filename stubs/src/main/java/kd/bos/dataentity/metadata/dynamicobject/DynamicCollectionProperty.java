// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;

/** An entry: rows of the item type, stored in the item type's own table. */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, Object.class);
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() { return itemType; }
    /** The type of the rows (the item type). */
    public DynamicObjectType getDynamicCollectionItemPropertyType() { return itemType; }
}
