// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {
    private String defaultPageSetting;
    private String pkFieldName;
    private final BusinessControl businessControl = new BusinessControl();
    private final java.util.Map<String, Object> customProperties = new java.util.HashMap<>();
    public String getDefaultPageSetting() { return defaultPageSetting; }
    public void setDefaultPageSetting(String defaultPageSetting) { this.defaultPageSetting = defaultPageSetting; }
    public String getPkFieldName() { return pkFieldName; }
    public void setPkFieldName(String pkFieldName) { this.pkFieldName = pkFieldName; }
    public BusinessControl getBusinessControl() { return businessControl; }
    public java.util.Map<String, Object> getCustomProperties() { return customProperties; }
    /** The business controls of a bill: whether it has bill types. */
    public static class BusinessControl { private boolean billType; public boolean isBillType() { return billType; } public void setBillType(boolean billType) { this.billType = billType; } }
}
