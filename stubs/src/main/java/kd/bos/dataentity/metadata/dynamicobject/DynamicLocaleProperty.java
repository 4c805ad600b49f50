// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata.dynamicobject;

/** A property holding text in several languages. */
public class DynamicLocaleProperty extends DynamicSimpleProperty {
    public DynamicLocaleProperty(String name) { super(name, kd.bos.dataentity.entity.OrmLocaleValue.class); }
    private DynamicObjectType itemType;
    /** The type of the per-language rows, made on first use. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() { if (itemType == null) itemType = new DynamicObjectType(getName()); return itemType; }
}
