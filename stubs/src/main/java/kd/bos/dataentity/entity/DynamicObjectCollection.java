// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry, or a list of data objects. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType itemType;
    private final Object parent;

    public DynamicObjectCollection() { this(new DynamicObjectType("item"), null); }
    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) { this.itemType = itemType; this.parent = parent; }
    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> items) {
        this(itemType, parent);
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() { return itemType; }
    public Object getParent() { return parent; }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
    public int getRowCount() { return size(); }
}
