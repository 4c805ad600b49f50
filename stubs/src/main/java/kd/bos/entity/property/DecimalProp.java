// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A decimal field's property: the property that controls its precision (a currency or unit). */
public class DecimalProp extends DynamicProperty {
    private String controlPropName;

    public DecimalProp(String name) { super(name, java.math.BigDecimal.class); }
    public String getControlPropName() { return controlPropName; }
    public void setControlPropName(String controlPropName) { this.controlPropName = controlPropName; }
    public DecimalProp() { super(null, java.math.BigDecimal.class); }
}
