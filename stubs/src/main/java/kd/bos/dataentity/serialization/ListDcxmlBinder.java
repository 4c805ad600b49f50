// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;

/** How the serializer binds types: by the bean classes of the types given. */
public class ListDcxmlBinder extends DcBinder {
    private final boolean onlyDbProperty;
    private final List<?> types;

    public ListDcxmlBinder() { this(false, new ArrayList<>()); }
    public ListDcxmlBinder(boolean onlyDbProperty, List<?> types) { this.onlyDbProperty = onlyDbProperty; this.types = types; }
    public boolean isOnlyDbProperty() { return onlyDbProperty; }
    public List<?> getTypes() { return types; }
    /** The class of a type name: the bean class of the type registered under it (its simple name); none else. */
    public Class<?> bindToType(String typeName) {
        for (Object t : types) {
            Class<?> cls = t instanceof kd.bos.entity.EntityType ? ((kd.bos.entity.EntityType) t).getBeanClass() : null;
            if (cls != null && cls.getSimpleName().equals(typeName)) return cls;
        }
        return null;
    }
}
