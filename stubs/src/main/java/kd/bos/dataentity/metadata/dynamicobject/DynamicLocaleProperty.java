// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata.dynamicobject;

/** A property holding text in several languages: its rows, one per language (the item type: the locale entry). */
public class DynamicLocaleProperty extends DynamicCollectionProperty {
    public DynamicLocaleProperty(String name) { this(name, new DynamicObjectType(name)); }
    public DynamicLocaleProperty(String name, DynamicObjectType itemType) { super(name, itemType); }
}
