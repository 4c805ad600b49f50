// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.filter;

public class CommonFilterColumnAp extends FilterColumnAp {
    private String defValue;
    private boolean mustInput;
    public String getDefValue() { return defValue; }
    public void setDefValue(String defValue) { this.defValue = defValue; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    private boolean advField;
    public boolean isAdvField() { return advField; }
    public void setAdvField(boolean advField) { this.advField = advField; }
}
