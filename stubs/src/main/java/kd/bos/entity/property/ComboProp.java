// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

/** A combo field's property: the items defined on it. */
public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) { super(name, String.class); }
    public ComboProp() { this(null); }
    public List<ValueMapItem> getComboItems() { return comboItems; }

    /** The name of the item with the value, or null. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(value)) return item.getName() == null ? null : item.getName().toString();
        }
        return null;
    }
}
