// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<Object> {
    private java.math.BigDecimal defValue;
    // a decimal field's column is decimal(23,10) unless its design says otherwise
    private int precision = 23;

    private int scale = 10;
    private String dataScope;
    private String maxDataScope;
    private String minDataScope;
    private String maxDataScopeMark;
    private String minDataScopeMark;
    private kd.bos.entity.SummaryToField summaryToField;
    public java.math.BigDecimal getDefValue() { return defValue; }
    public void setDefValue(java.math.BigDecimal defValue) { this.defValue = defValue; }
    @kd.bos.dataentity.entity.SimplePropertyAttribute(name = "Precision")
    public int getPrecision() { return precision; }
    public void setPrecision(int precision) { this.precision = precision; }
    @kd.bos.dataentity.entity.SimplePropertyAttribute(name = "Scale")
    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    /** The value range, e.g. "[1,100]". */
    @kd.bos.dataentity.entity.SimplePropertyAttribute(name = "DataScope")
    public String getDataScope() { return dataScope; }
    public void setDataScope(String dataScope) { this.dataScope = dataScope; }
    public String getMaxDataScope() { return maxDataScope; }
    public void setMaxDataScope(String maxDataScope) { this.maxDataScope = maxDataScope; }
    public String getMinDataScope() { return minDataScope; }
    public void setMinDataScope(String minDataScope) { this.minDataScope = minDataScope; }
    public String getMaxDataScopeMark() { return maxDataScopeMark; }
    public void setMaxDataScopeMark(String mark) { this.maxDataScopeMark = mark; }
    public String getMinDataScopeMark() { return minDataScopeMark; }
    public void setMinDataScopeMark(String mark) { this.minDataScopeMark = mark; }
    public kd.bos.entity.SummaryToField getSummaryToField() { return summaryToField; }
    public void setSummaryToField(kd.bos.entity.SummaryToField summaryToField) { this.summaryToField = summaryToField; }
    @Override public int getFieldDBType() { return java.sql.Types.DECIMAL; }
}
