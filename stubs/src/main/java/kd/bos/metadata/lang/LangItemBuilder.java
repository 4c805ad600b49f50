// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.lang;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.DcBinder;

/** Collects the properties in several languages of an object and of the objects it holds, by the binder's types. */
public class LangItemBuilder {
    private final DcBinder binder;
    private final List<LocaleItem> items = new ArrayList<>();

    public LangItemBuilder(DcBinder binder) { this.binder = binder; }

    public void builderResouces(Object entity, IDataEntityType type) {
        if (entity == null) return;
        if (type == null) type = binder.getDataEntityType(entity);
        for (IDataEntityProperty p : type.getProperties()) {
            Object val = p.getValue(entity);
            if (val == null) continue;
            if (p instanceof ISimpleProperty && ILocaleValue.class.isAssignableFrom(p.getPropertyType())) items.add(new LocaleItem(p, entity));
            else if (p instanceof IComplexProperty) builderResouces(val, null);
            else if (p instanceof ICollectionProperty) for (Object o : (List<?>) val) builderResouces(o, null);
        }
    }

    public List<LocaleItem> getLocaleItems() { return items; }
}
