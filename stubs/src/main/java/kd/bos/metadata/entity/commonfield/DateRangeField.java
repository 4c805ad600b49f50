// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends Field<Object> {
    private String startDateFieldKey;
    private String endDateFieldKey;
    private String startDateFieldName;
    private String endDateFieldName;
    public String getStartDateFieldKey() { return startDateFieldKey; }
    public void setStartDateFieldKey(String v) { this.startDateFieldKey = v; }
    public String getEndDateFieldKey() { return endDateFieldKey; }
    public void setEndDateFieldKey(String v) { this.endDateFieldKey = v; }
    public String getStartDateFieldName() { return startDateFieldName; }
    public void setStartDateFieldName(String v) { this.startDateFieldName = v; }
    public String getEndDateFieldName() { return endDateFieldName; }
    public void setEndDateFieldName(String v) { this.endDateFieldName = v; }
}
