// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** A field a filter acts on: its property in the entity (a dotted path through entries and references) and caption. */
public class FilterField {
    private IDataEntityProperty fieldProp;
    private kd.bos.dataentity.entity.LocaleString caption;

    public static FilterField create(MainEntityType type, String fieldName) {
        FilterField f = new FilterField();
        kd.bos.dataentity.metadata.IDataEntityType t = type;
        StringBuilder caption = new StringBuilder();
        for (String part : fieldName.split("\\.")) {
            IDataEntityProperty p = t == null ? null : t.getProperties().get(part);
            if (p == null) return null;
            if (caption.length() > 0) caption.append('.');
            caption.append(p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString());
            if (p instanceof kd.bos.dataentity.metadata.ICollectionProperty) {
                // an entry ("entryentity.price"): the path goes on in the entry's rows
                t = ((kd.bos.dataentity.metadata.ICollectionProperty) p).getItemType();
                continue;
            }
            if (f.srcFieldProp == null) f.srcFieldProp = p; else if (f.refProp1 == null) f.refProp1 = f.fieldProp;
            f.latestParent = f.fieldProp;
            f.fieldProp = p;
            t = p instanceof kd.bos.entity.property.IBasedataField ? ((kd.bos.entity.property.IBasedataField) p).getComplexType() : null;
        }
        f.caption = new kd.bos.dataentity.entity.LocaleString(caption.toString());
        return f;
    }

    public IDataEntityProperty getFieldProp() { return fieldProp; }
    public kd.bos.dataentity.entity.LocaleString getCaption() { return caption; }
    private IDataEntityProperty srcFieldProp;
    private IDataEntityProperty refProp1;
    private IDataEntityProperty latestParent;
    /** The path's first property (the field of the entity itself). */
    public IDataEntityProperty getSrcFieldProp() { return srcFieldProp; }
    /** The first reference the path goes through (null for a field of the entity itself). */
    public IDataEntityProperty getRefProp1() { return refProp1; }
    /** The reference property that holds the field (null for a field of the entity itself). */
    public IDataEntityProperty getLatestParent() { return latestParent; }
}
