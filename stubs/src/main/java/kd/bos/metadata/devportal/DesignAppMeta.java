// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.devportal;

/** An app metadata as it is stored. */
public class DesignAppMeta extends kd.bos.metadata.DesignMeta {
    private Long industryId;
    private String isv;
    private String refAppId;
    private String bizCloudID;
    public Long getIndustryId() { return industryId; }
    public void setIndustryId(Long industryId) { this.industryId = industryId; }
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
    public String getRefAppId() { return refAppId; }
    public void setRefAppId(String refAppId) { this.refAppId = refAppId; }
    public String getBizCloudID() { return bizCloudID; }
    public void setBizCloudID(String bizCloudID) { this.bizCloudID = bizCloudID; }
    private long version;
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
}
