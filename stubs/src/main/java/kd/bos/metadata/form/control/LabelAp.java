// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.control;

public class LabelAp extends kd.bos.metadata.form.ControlAp<Object> {
    private String fontWeight;
    public String getFontWeight() { return fontWeight; }
    public void setFontWeight(String fontWeight) { this.fontWeight = fontWeight; }
}
