// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

public class MainEntity extends Entity<MainEntity, EntityItem<?>> {
    private String pkFieldName = "fid";
    private String dbRoute;

    public String getPkFieldName() { return pkFieldName; }
    public void setPkFieldName(String pkFieldName) { this.pkFieldName = pkFieldName; }
    public String getdbRoute() { return dbRoute; }
    public void setdbRoute(String dbRoute) { this.dbRoute = dbRoute; }
    private String mainOrg;

    public String getMainOrg() { return mainOrg; }
    public void setMainOrg(String mainOrg) { this.mainOrg = mainOrg; }
    private java.util.List<kd.bos.metadata.entity.operation.Operation> operations = new java.util.ArrayList<>();
    public java.util.List<kd.bos.metadata.entity.operation.Operation> getOperations() { return operations; }
    public void setOperations(java.util.List<kd.bos.metadata.entity.operation.Operation> operations) { this.operations = operations; }
    private java.util.List<kd.bos.metadata.entity.operation.NetCtrlOperation> networkControl = new java.util.ArrayList<>();
    public java.util.List<kd.bos.metadata.entity.operation.NetCtrlOperation> getNetworkControl() { return networkControl; }
    public void setNetworkControl(java.util.List<kd.bos.metadata.entity.operation.NetCtrlOperation> networkControl) { this.networkControl = networkControl; }
    private BusinessControl businessControl = new BusinessControl();

    public BusinessControl getBusinessControl() { return businessControl; }
    public void setBusinessControl(BusinessControl businessControl) { this.businessControl = businessControl; }
    private java.util.List<kd.bos.metadata.perm.PermissionItem> permissionItems = new java.util.ArrayList<>();
    /** The permission items bound to the entity. */
    public java.util.List<kd.bos.metadata.perm.PermissionItem> getPermissionItems() { return permissionItems; }
    public void setPermissionItems(java.util.List<kd.bos.metadata.perm.PermissionItem> permissionItems) { this.permissionItems = permissionItems; }
    private kd.bos.metadata.perm.PermissionControl permissionControl;
    /** Whether functions, data and anonymous users are under permission control. */
    public kd.bos.metadata.perm.PermissionControl getPermissionControl() { return permissionControl; }
    public void setPermissionControl(kd.bos.metadata.perm.PermissionControl permissionControl) { this.permissionControl = permissionControl; }
}
