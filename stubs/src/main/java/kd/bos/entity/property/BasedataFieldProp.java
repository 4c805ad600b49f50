// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A base-data field of a business object: a reference to the entity whose id its column holds. */
public class BasedataFieldProp extends BasedataProp implements IComplexProperty, IBasedataField {
    public BasedataFieldProp(String name, DynamicObjectType complexType, String alias) {
        super(name);
        setComplexType(complexType);
        setAlias(alias);
    }
    @Override public String getBaseEntityId() { return getComplexType().getName(); }
}
