// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata.clr;

import java.util.Collection;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The properties of a data entity type, also found by name. */
public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    public DynamicProperty get(String name) {
        for (DynamicProperty p : this) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public boolean containsKey(String name) { return get(name) != null; }

    public DataEntityPropertyCollection() { }
    public DataEntityPropertyCollection(Collection<DynamicProperty> items) { super(items); }
    /** The plain value properties (with their aliases). */
    public java.util.List<kd.bos.dataentity.metadata.ISimpleProperty> getSimpleProperties(boolean onlyDbProperties) {
        java.util.List<kd.bos.dataentity.metadata.ISimpleProperty> list = new ArrayList<>();
        for (DynamicProperty p : this) if (p instanceof kd.bos.dataentity.metadata.ISimpleProperty && !(onlyDbProperties && p.isDbIgnore())) list.add((kd.bos.dataentity.metadata.ISimpleProperty) p);
        return list;
    }
}
