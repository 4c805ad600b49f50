// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;

/** How the serializer binds types; the stand-in writes plain objects only. */
public class ListDcxmlBinder extends DcBinder {
    private final boolean onlyDbProperty;
    private final List<?> types;

    public ListDcxmlBinder() { this(false, new ArrayList<>()); }
    public ListDcxmlBinder(boolean onlyDbProperty, List<?> types) { this.onlyDbProperty = onlyDbProperty; this.types = types; }
    public boolean isOnlyDbProperty() { return onlyDbProperty; }
    public List<?> getTypes() { return types; }
    /** The class of a type name; plain objects have none. */
    public Class<?> bindToType(String typeName) { return null; }
}
