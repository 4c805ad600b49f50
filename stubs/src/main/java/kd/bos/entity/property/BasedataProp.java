// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A base-data property: a reference to an object of its complex type; its filters use the base data compare types. */
public class BasedataProp extends DynamicProperty implements IFieldHandle {
    private DynamicObjectType complexType;

    public BasedataProp(String name) { super(name, Object.class); }
    public BasedataProp() { this(null); }

    public DynamicObjectType getComplexType() { return complexType; }
    public void setComplexType(DynamicObjectType complexType) { this.complexType = complexType; }

    /** The referenced object's id property (its type's "id"). */
    public DynamicProperty getRefIdProp() { return complexType == null ? null : complexType.getProperty("id"); }
    /** Whether the property refers to the same master data as this one (the same referenced entity). */
    public boolean isFromSampleMaster(kd.bos.dataentity.metadata.IDataEntityProperty other) {
        return other instanceof BasedataProp && complexType != null && ((BasedataProp) other).getComplexType() != null
                && complexType.getName().equals(((BasedataProp) other).getComplexType().getName());
    }
    private String baseEntityId;
    /** The id of the base data entity the property refers to. */
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    /** The referenced entity's type (the same as its complex type). */
    public DynamicObjectType getDynamicComplexPropertyType() { return complexType; }
    @Override public String getCompareGroupID() { return "3"; }
}
