// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field<Object> {
    private int maxLength;
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
}
