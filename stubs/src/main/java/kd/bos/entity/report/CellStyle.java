// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.report;

/** The style of a grid cell: field, row and colours. */
public class CellStyle {
    private String fieldKey;
    private int row;
    private String foreColor;
    private String backColor;
    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public int getRow() { return row; }
    public void setRow(int row) { this.row = row; }
    public String getForeColor() { return foreColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    public String getBackColor() { return backColor; }
    public void setBackColor(String backColor) { this.backColor = backColor; }
    @Override public String toString() { return fieldKey + "[" + row + "]" + (foreColor == null ? "" : " " + foreColor); }
}
