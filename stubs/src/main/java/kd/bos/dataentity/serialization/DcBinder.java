// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

/** How a serializer binds element names to types. */
public class DcBinder {
    /** The entity type of an element name; the serializer then writes and reads objects of its bean class. */
    public kd.bos.dataentity.metadata.IDataEntityType tryBindToType(String name, java.util.Map<String, String> attributes) { return null; }
}
