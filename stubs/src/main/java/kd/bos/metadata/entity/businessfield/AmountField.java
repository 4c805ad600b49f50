// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class AmountField extends DecimalField {
    /** An amount's precision and scale, as its precision type gives them (the field's own here). */
    public int getPrecisionByPrecisionType() { return getPrecision(); }
    public int getScaleByPrecisionType() { return getScale(); }
}
