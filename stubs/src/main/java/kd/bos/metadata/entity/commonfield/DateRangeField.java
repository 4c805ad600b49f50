// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends Field<Object> {
    private String startDateFieldKey;
    private String startDateFieldName;
    private String endDateFieldKey;
    private String endDateFieldName;

    public String getStartDateFieldKey() { return startDateFieldKey; }
    public void setStartDateFieldKey(String key) { this.startDateFieldKey = key; }
    public String getStartDateFieldName() { return startDateFieldName; }
    public void setStartDateFieldName(String name) { this.startDateFieldName = name; }
    public String getEndDateFieldKey() { return endDateFieldKey; }
    public void setEndDateFieldKey(String key) { this.endDateFieldKey = key; }
    public String getEndDateFieldName() { return endDateFieldName; }
    public void setEndDateFieldName(String name) { this.endDateFieldName = name; }
}
