// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field<Object> {
    @Override
    public int getFieldDBType() { return java.sql.Types.TIMESTAMP; }
    private String defValue;
    private java.util.Date designMinDate;
    private java.util.Date designMaxDate;
    public String getDefValue() { return defValue; }
    public void setDefValue(String defValue) { this.defValue = defValue; }
    public java.util.Date getDesignMinDate() { return designMinDate; }
    public void setDesignMinDate(java.util.Date d) { this.designMinDate = d; }
    public java.util.Date getDesignMaxDate() { return designMaxDate; }
    public void setDesignMaxDate(java.util.Date d) { this.designMaxDate = d; }
    public kd.bos.entity.property.FieldDefValue buildDesignDefValue() { return defValue == null || defValue.isEmpty() ? null : new kd.bos.entity.property.FieldDefValue(defValue); }
}
