// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.perm;

/** How an entity's permissions are controlled: the dimension type and the data dimension field. */
public class PermissionDimension {
    private String dimension;
    private String dataDimension;

    public String getDimension() { return dimension; }
    public void setDimension(String dimension) { this.dimension = dimension; }
    public String getDataDimension() { return dataDimension; }
    public void setDataDimension(String dataDimension) { this.dataDimension = dataDimension; }
    private String dataDimensionField;
    public String getDataDimensionField() { return dataDimensionField; }
    public void setDataDimensionField(String dataDimensionField) { this.dataDimensionField = dataDimensionField; }
    private String id;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    private String dataAssistDimension;
    private String dataAssistDimensionField;
    private String publishApps;
    public String getDataAssistDimension() { return dataAssistDimension; }
    public void setDataAssistDimension(String dataAssistDimension) { this.dataAssistDimension = dataAssistDimension; }
    public String getDataAssistDimensionField() { return dataAssistDimensionField; }
    public void setDataAssistDimensionField(String dataAssistDimensionField) { this.dataAssistDimensionField = dataAssistDimensionField; }
    /** The apps the permission items are published to (ids, JSON list). */
    public String getPublishApps() { return publishApps; }
    public void setPublishApps(String publishApps) { this.publishApps = publishApps; }
}
