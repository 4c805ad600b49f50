// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

/** A text field. */
public class TextField extends Field<kd.bos.entity.property.TextProp> {
    private int maxLength;

    @kd.bos.dataentity.entity.SimplePropertyAttribute(name = "MaxLength")
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    private String defValue;
    private int minLength;
    public String getDefValue() { return defValue; }
    public void setDefValue(String defValue) { this.defValue = defValue; }
    @kd.bos.dataentity.entity.SimplePropertyAttribute(name = "MinLength")
    public int getMinLength() { return minLength; }
    public void setMinLength(int minLength) { this.minLength = minLength; }
    private int editStyle;
    /** How the field is edited (0 plain, 1 with a button). */
    public int getEditStyle() { return editStyle; }
    public void setEditStyle(int editStyle) { this.editStyle = editStyle; }
}
