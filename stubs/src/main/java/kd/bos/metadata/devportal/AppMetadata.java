// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.AbstractMetadata;

/** An app's metadata: the app element, its function packets and its menus. */
public class AppMetadata extends AbstractMetadata {
    private AppElement appElement = new AppElement();
    private List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();
    private List<AppMenuElement> appMenus = new ArrayList<>();
    private String isv;
    private String bizCloudID;
    private Long industryId;
    private String devType;
    private String parentId;
    private String masterId;
    private String inheritPath;

    @Override protected List<? extends kd.bos.metadata.AbstractElement> elements() { return new ArrayList<>(); }
    @Override public String getId() { return appElement.getId(); }
    @Override public void setId(String id) { appElement.setId(id); }
    public String getNumber() { return appElement.getNumber(); }
    public LocaleString getName() { return appElement.getName(); }
    public AppElement getAppElement() { return appElement; }
    public void setAppElement(AppElement appElement) { this.appElement = appElement; }
    public List<AppFunctionPacketElement> getAppFunctionPackets() { return appFunctionPackets; }
    public void setAppFunctionPackets(List<AppFunctionPacketElement> packets) { this.appFunctionPackets = packets; }
    public List<AppMenuElement> getAppMenus() { return appMenus; }
    public void setAppMenus(List<AppMenuElement> appMenus) { this.appMenus = appMenus; }
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
    public String getBizCloudID() { return bizCloudID; }
    public void setBizCloudID(String bizCloudID) { this.bizCloudID = bizCloudID; }
    public Long getIndustryId() { return industryId; }
    public void setIndustryId(Long industryId) { this.industryId = industryId; }
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }
    public String getInheritPath() { return inheritPath; }
    public void setInheritPath(String inheritPath) { this.inheritPath = inheritPath; }
    private String id;
    private String number;
    private LocaleString name;
    public void setNumber(String number) { this.number = number; }
    public void setName(LocaleString name) { this.name = name; }
    /** The menus by id. */
    public java.util.Map<String, AppMenuElement> getMapMenus() {
        java.util.Map<String, AppMenuElement> map = new java.util.LinkedHashMap<>();
        for (AppMenuElement m : getAppMenus()) map.put(m.getId(), m);
        return map;
    }
    /** The function packets by id. */
    public java.util.Map<String, AppFunctionPacketElement> getMapFuncs() {
        java.util.Map<String, AppFunctionPacketElement> map = new java.util.LinkedHashMap<>();
        for (AppFunctionPacketElement f : getAppFunctionPackets()) map.put(f.getId(), f);
        return map;
    }

    /** An app's design has no element of the form/entity kind. */
}
