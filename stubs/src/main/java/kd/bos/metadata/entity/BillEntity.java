// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {
    private final LinkSet linkSet = new LinkSet();

    public LinkSet getLinkSet() { return linkSet; }

    private String billNo;

    /** The key of the bill number field. */
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }

    /** The bill's conversion settings: its tracking and write-back snapshot tables. */
    public static class LinkSet {
        private String trackerTable;
        private String wbSnapTable;

        public String getTrackerTable() { return trackerTable; }
        public void setTrackerTable(String trackerTable) { this.trackerTable = trackerTable; }
        public String getWbSnapTable() { return wbSnapTable; }
        public void setWbSnapTable(String wbSnapTable) { this.wbSnapTable = wbSnapTable; }

        private final java.util.List<LinkSetItem> items = new java.util.ArrayList<>();

        /** The tracked entries. */
        public java.util.List<LinkSetItem> getItems() { return items; }

        /** The design of the tracking table (one entity on that table), or null when the bill has none. */
        public EntityMetadata createTrackerMetadata() {
            if (trackerTable == null || trackerTable.isEmpty()) return null;
            EntityMetadata meta = new EntityMetadata();
            MainEntity root = new MainEntity();
            root.setId(trackerTable);
            root.setKey(trackerTable.toLowerCase());
            root.setTableName(trackerTable);
            meta.setId(trackerTable);
            meta.getItems().add(root);
            return meta;
        }
    }
    private int pkType = 1;
    private final java.util.List<SignField> signField = new java.util.ArrayList<>();

    /** The type of the primary key: 0 text, otherwise a long. */
    public int getPkType() { return pkType; }
    public void setPkType(int pkType) { this.pkType = pkType; }

    /** The signature settings: the operations that are signed. */
    public java.util.List<SignField> getSignField() { return signField; }

    public static class SignField {
        private final java.util.List<String> signoperate = new java.util.ArrayList<>();

        public java.util.List<String> getSignoperate() { return signoperate; }
    }
    private String defaultPageSetting;
    private final BusinessControl businessControl = new BusinessControl();
    private final java.util.Map<String, Object> customProperties = new java.util.HashMap<>();
    public String getDefaultPageSetting() { return defaultPageSetting; }
    public void setDefaultPageSetting(String defaultPageSetting) { this.defaultPageSetting = defaultPageSetting; }
    public java.util.Map<String, Object> getCustomProperties() { return customProperties; }
    /** The business controls of a bill: whether it has bill types. */
    public static class BusinessControl { private boolean billType; public boolean isBillType() { return billType; } public void setBillType(boolean billType) { this.billType = billType; } }
}
