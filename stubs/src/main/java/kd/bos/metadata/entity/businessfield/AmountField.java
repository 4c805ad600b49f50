// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class AmountField extends DecimalField {
    private boolean encrypt;
    private int precision = 23;
    private int scale = 10;

    public boolean isEncrypt() { return encrypt; }
    public void setEncrypt(boolean encrypt) { this.encrypt = encrypt; }
    public int getPrecision() { return precision; }
    public void setPrecision(int precision) { this.precision = precision; }
    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    /** An amount's precision and scale, as its precision type gives them (the field's own here). */
    public int getPrecisionByPrecisionType() { return getPrecision(); }
    public int getScaleByPrecisionType() { return getScale(); }
}
