// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

public class TimeRangeField extends Field<Object> {
    private String startDateFieldName;
    private String endDateFieldName;

    public String getStartDateFieldName() { return startDateFieldName; }
    public void setStartDateFieldName(String name) { this.startDateFieldName = name; }
    public String getEndDateFieldName() { return endDateFieldName; }
    public void setEndDateFieldName(String name) { this.endDateFieldName = name; }
    private String startDateFieldKey;
    private String endDateFieldKey;
    public String getStartDateFieldKey() { return startDateFieldKey; }
    public void setStartDateFieldKey(String v) { this.startDateFieldKey = v; }
    public String getEndDateFieldKey() { return endDateFieldKey; }
    public void setEndDateFieldKey(String v) { this.endDateFieldKey = v; }
}
