// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

/** An integer field's property. */
public class IntegerProp extends FieldProp {
    public IntegerProp() { super(null, Integer.class); }
}
