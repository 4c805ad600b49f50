// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;

/** An app's metadata: number, name, developer, type, cloud, parent and its function groups. */
public class AppMetadata {
    private String id;
    private String number;
    private LocaleString name;
    private String isv;
    private String devType;
    private String bizCloudID;
    private String parentId;
    private String masterId;
    private final AppElement appElement = new AppElement();
    private final List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
    public String getBizCloudID() { return bizCloudID; }
    public void setBizCloudID(String bizCloudID) { this.bizCloudID = bizCloudID; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }
    public AppElement getAppElement() { return appElement; }
    public List<AppFunctionPacketElement> getAppFunctionPackets() { return appFunctionPackets; }
}
