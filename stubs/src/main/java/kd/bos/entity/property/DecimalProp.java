// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

/** A decimal field's property. */
public class DecimalProp extends FieldProp {
    public DecimalProp() { super(null, java.math.BigDecimal.class); }
}
