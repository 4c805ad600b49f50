// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.report.queryds;

/** A filter field of a report: the field of a data source and its compare type. */
public class ReportFilterField {
    private String key;
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    private String keyCaption;
    public String getKeyCaption() { return keyCaption; }
    public void setKeyCaption(String keyCaption) { this.keyCaption = keyCaption; }
    private String fieldName;
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    private String fieldCaption;
    public String getFieldCaption() { return fieldCaption; }
    public void setFieldCaption(String fieldCaption) { this.fieldCaption = fieldCaption; }
    private String compareTypeId;
    public String getCompareTypeId() { return compareTypeId; }
    public void setCompareTypeId(String compareTypeId) { this.compareTypeId = compareTypeId; }
    private String compareTypeCaption;
    public String getCompareTypeCaption() { return compareTypeCaption; }
    public void setCompareTypeCaption(String compareTypeCaption) { this.compareTypeCaption = compareTypeCaption; }
    private String dataSourceId;
    public String getDataSourceId() { return dataSourceId; }
    public void setDataSourceId(String dataSourceId) { this.dataSourceId = dataSourceId; }
    private String dataSourceCaption;
    public String getDataSourceCaption() { return dataSourceCaption; }
    public void setDataSourceCaption(String dataSourceCaption) { this.dataSourceCaption = dataSourceCaption; }
}
