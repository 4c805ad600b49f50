// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A text field's property. */
public class TextProp extends FieldProp {
    public TextProp(String name) { super(name, String.class); }
    public TextProp() { this(null); }
}
