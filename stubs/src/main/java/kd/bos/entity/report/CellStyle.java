// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.report;

/** The style of one cell of a grid: row, field and font colour. */
public class CellStyle {
    private int row;
    private String fieldKey;
    private String foreColor;
    public int getRow() { return row; }
    public void setRow(int row) { this.row = row; }
    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public String getForeColor() { return foreColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    @Override public String toString() { return fieldKey + "[" + row + "]" + (foreColor == null ? "" : " " + foreColor); }
    private String backColor;
    public String getBackColor() { return backColor; }
    public void setBackColor(String backColor) { this.backColor = backColor; }
}
