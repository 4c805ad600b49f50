// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

/** How a serializer binds element names to types. */
public class DcBinder {
    /** The entity type of an element name; the serializer then writes and reads objects of its bean class. */
    public kd.bos.dataentity.metadata.IDataEntityType tryBindToType(String name, java.util.Map<String, String> attributes) { return null; }
    /** The data entity type of an object: a dynamic object's own type, else its plain class's. */
    public kd.bos.dataentity.metadata.IDataEntityType getDataEntityType(Object entity) {
        if (entity instanceof kd.bos.dataentity.entity.DynamicObject) return ((kd.bos.dataentity.entity.DynamicObject) entity).getDataEntityType();
        return kd.bos.dataentity.metadata.clr.DataEntityType.getDataEntityType(entity.getClass());
    }
    /** Whether the binder read a simple property from its XML element itself (the stand-in's binders leave it to the serializer). */
    public boolean readSimpleProperty(kd.bos.dataentity.metadata.ISimpleProperty property, org.dom4j.Element propElement, Object entity) { return false; }
}
