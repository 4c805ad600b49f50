// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.LocaleString;

/** The app's own element: a row of bos_devportal_bizapp. */
public class AppElement {
    private String id;
    private String number;
    private LocaleString name = new LocaleString();
    private LocaleString description;
    private String mainFormID;
    private String mainFormName;
    private String refAppId;
    private String dbRoute;
    private String deployStatus;
    private String homeURL;
    private String openType;
    private String version;
    private String visible;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
    public String getMainFormID() { return mainFormID; }
    public void setMainFormID(String mainFormID) { this.mainFormID = mainFormID; }
    public String getMainFormName() { return mainFormName; }
    public void setMainFormName(String mainFormName) { this.mainFormName = mainFormName; }
    public String getRefAppId() { return refAppId; }
    public void setRefAppId(String refAppId) { this.refAppId = refAppId; }
    public String getDbRoute() { return dbRoute; }
    public void setDbRoute(String dbRoute) { this.dbRoute = dbRoute; }
    public String getDeployStatus() { return deployStatus; }
    public void setDeployStatus(String deployStatus) { this.deployStatus = deployStatus; }
    public String getHomeURL() { return homeURL; }
    public void setHomeURL(String homeURL) { this.homeURL = homeURL; }
    public String getOpenType() { return openType; }
    public void setOpenType(String openType) { this.openType = openType; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }
    private String image;
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
}
