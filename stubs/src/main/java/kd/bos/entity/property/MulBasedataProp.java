// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

public class MulBasedataProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public MulBasedataProp() { super(null, Object.class); }
    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType complexType;
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() { return complexType; }
    public void setComplexType(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType complexType) { this.complexType = complexType; }
}
