// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** The main entity of an entity's metadata. */
public class MainEntity extends Entity<MainEntity, EntityItem<?>> {
    private String mainOrg;

    public String getMainOrg() { return mainOrg; }
    public void setMainOrg(String mainOrg) { this.mainOrg = mainOrg; }
    private String pkFieldName = "fid";
    private String dbRoute;

    public String getPkFieldName() { return pkFieldName; }
    public void setPkFieldName(String pkFieldName) { this.pkFieldName = pkFieldName; }
    public String getdbRoute() { return dbRoute; }
    public void setdbRoute(String dbRoute) { this.dbRoute = dbRoute; }
    private BusinessControl businessControl;

    public BusinessControl getBusinessControl() { return businessControl; }
    public void setBusinessControl(BusinessControl businessControl) { this.businessControl = businessControl; }
}
