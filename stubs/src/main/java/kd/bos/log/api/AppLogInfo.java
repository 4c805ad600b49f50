// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.log.api;

import java.util.Date;

/** One entry of the operation log. */
public class AppLogInfo {
    private Long userID;
    private String bizAppID;
    private String bizObjID;
    private Long orgID;
    private Date opTime;
    private String clientType;
    private String clientIP;
    private String opName;
    private String opDescription;
    public void setUserID(Long v) { userID = v; }
    public Long getUserID() { return userID; }
    public void setBizAppID(String v) { bizAppID = v; }
    public String getBizAppID() { return bizAppID; }
    public void setBizObjID(String v) { bizObjID = v; }
    public String getBizObjID() { return bizObjID; }
    public void setOrgID(Long v) { orgID = v; }
    public Long getOrgID() { return orgID; }
    public void setOpTime(Date v) { opTime = v; }
    public Date getOpTime() { return opTime; }
    public void setClientType(String v) { clientType = v; }
    public String getClientType() { return clientType; }
    public void setClientIP(String v) { clientIP = v; }
    public String getClientIP() { return clientIP; }
    public void setOpName(String v) { opName = v; }
    public String getOpName() { return opName; }
    public void setOpDescription(String v) { opDescription = v; }
    public String getOpDescription() { return opDescription; }
}
