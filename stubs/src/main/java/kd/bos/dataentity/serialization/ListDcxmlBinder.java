// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import java.util.ArrayList;

/** Tells the serializers the types that may stand in the text, by name. */
public class ListDcxmlBinder {
    private final boolean onlyDbProperty;
    private final List<IDataEntityType> types;
    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) { this.onlyDbProperty = onlyDbProperty; this.types = types; }
    public List<IDataEntityType> getTypes() { return types; }
    public boolean isOnlyDbProperty() { return onlyDbProperty; }

    public ListDcxmlBinder() { this(false, new ArrayList<>()); }
}
