// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.report;

public class QueryDataSource {
    private String dataSourceId;
    public String getDataSourceId() { return dataSourceId; }
    public void setDataSourceId(String dataSourceId) { this.dataSourceId = dataSourceId; }
    private String dataSourceName;
    public String getDataSourceName() { return dataSourceName; }
    public void setDataSourceName(String dataSourceName) { this.dataSourceName = dataSourceName; }
}
