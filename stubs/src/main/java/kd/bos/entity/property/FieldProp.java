// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A field's property: whether it must be filled, its default value. */
public class FieldProp extends DynamicProperty {
    private boolean mustInput;
    private Object defValue;
    public FieldProp(String name, Class<?> propertyType) { super(name, propertyType); }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public Object getDefValue() { return defValue; }
    public void setDefValue(Object defValue) { this.defValue = defValue; }
}
