// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.AbstractMetadata;

/** An app's metadata: number, name, developer, type, cloud, parent and its function groups. */
public class AppMetadata extends AbstractMetadata {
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

    @Override public String getId() { return appElement.getId(); }
    @Override public void setId(String id) { appElement.setId(id); }
    public String getNumber() { return appElement.getNumber(); }
    public void setNumber(String number) { this.number = number; }
    public LocaleString getName() { return appElement.getName(); }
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
    @Override protected List<? extends kd.bos.metadata.AbstractElement> elements() { return new ArrayList<>(); }
    private List<AppMenuElement> appMenus = new ArrayList<>();
    private String industryId;
    private String inheritPath;
    public void setAppElement(AppElement appElement) { this.appElement = appElement; }
    public void setAppFunctionPackets(List<AppFunctionPacketElement> packets) { this.appFunctionPackets = packets; }
    public List<AppMenuElement> getAppMenus() { return appMenus; }
    public void setAppMenus(List<AppMenuElement> appMenus) { this.appMenus = appMenus; }
    public String getIndustryId() { return industryId; }
    public void setIndustryId(String industryId) { this.industryId = industryId; }
    public String getInheritPath() { return inheritPath; }
    public void setInheritPath(String inheritPath) { this.inheritPath = inheritPath; }
}
