// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

public class CardListColumnAp extends ListColumnAp {
    private boolean autoTextWrap;
    public boolean isAutoTextWrap() { return autoTextWrap; }
    public void setAutoTextWrap(boolean autoTextWrap) { this.autoTextWrap = autoTextWrap; }
    private int fieldFontSize;
    public int getFieldFontSize() { return fieldFontSize; }
    public void setFieldFontSize(int fieldFontSize) { this.fieldFontSize = fieldFontSize; }
    private String fieldForeColor;
    public String getFieldForeColor() { return fieldForeColor; }
    public void setFieldForeColor(String fieldForeColor) { this.fieldForeColor = fieldForeColor; }
    private boolean showTitle;
    public boolean isShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
}
