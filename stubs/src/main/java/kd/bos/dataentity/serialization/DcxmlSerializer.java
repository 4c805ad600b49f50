// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

/** Writes objects to XML and reads them back (see standin.Beans). */
public class DcxmlSerializer {
    private final ListDcxmlBinder binder;
    public DcxmlSerializer(ListDcxmlBinder binder) { this.binder = binder; }
    public String serializeToString(Object o, Object baseEntity) { return standin.Beans.toXml(o); }
    public Object deserializeFromString(String xml, Object target) { return standin.Beans.fromXml(xml, target, standin.Beans.types(binder.getTypes())); }
}
