// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {
    private final LinkSet linkSet = new LinkSet();

    public LinkSet getLinkSet() { return linkSet; }

    /** The bill's conversion settings: its tracking and write-back snapshot tables. */
    public static class LinkSet {
        private String trackerTable;
        private String wbSnapTable;

        public String getTrackerTable() { return trackerTable; }
        public void setTrackerTable(String trackerTable) { this.trackerTable = trackerTable; }
        public String getWbSnapTable() { return wbSnapTable; }
        public void setWbSnapTable(String wbSnapTable) { this.wbSnapTable = wbSnapTable; }
    }
    private String defaultPageSetting;
    private String pkFieldName;
    private final java.util.Map<String, Object> customProperties = new java.util.HashMap<>();
    public String getDefaultPageSetting() { return defaultPageSetting; }
    public void setDefaultPageSetting(String defaultPageSetting) { this.defaultPageSetting = defaultPageSetting; }
    public String getPkFieldName() { return pkFieldName; }
    public void setPkFieldName(String pkFieldName) { this.pkFieldName = pkFieldName; }
    public java.util.Map<String, Object> getCustomProperties() { return customProperties; }
}
