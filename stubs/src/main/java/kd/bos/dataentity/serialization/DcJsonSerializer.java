// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import java.util.Map;

/** Writes objects to maps and reads them back (see standin.Beans). */
public class DcJsonSerializer {
    private final ListDcxmlBinder binder;
    public DcJsonSerializer(ListDcxmlBinder binder) { this.binder = binder; }
    public Map<String, Object> serializeToMap(Object o, Object baseEntity) { return standin.Beans.toMap(o); }
    public Object deserializeFromMap(Map<String, Object> map, Object target) { return standin.Beans.fromMap(map, target, standin.Beans.types(binder.getTypes())); }
}
