// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.perm;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** How an entity controls permissions. */
public class PermissionControl {
    private String id;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    private boolean anonymousUserControl;
    private boolean forbidDataPerm;
    private boolean controlFunction;
    public void setControlFunction(Boolean controlFunction) { this.controlFunction = Boolean.TRUE.equals(controlFunction); }

    @SimplePropertyAttribute(name = "ControlFunction")
    public boolean isControlFunction() { return controlFunction; }
    public void setControlFunction(boolean controlFunction) { this.controlFunction = controlFunction; }
    @SimplePropertyAttribute(name = "ForbidDataPerm")
    public boolean isForbidDataPerm() { return forbidDataPerm; }
    public void setForbidDataPerm(boolean forbidDataPerm) { this.forbidDataPerm = forbidDataPerm; }
    @SimplePropertyAttribute(name = "AnonymousUserControl")
    public boolean isAnonymousUserControl() { return anonymousUserControl; }
    public void setAnonymousUserControl(boolean anonymousUserControl) { this.anonymousUserControl = anonymousUserControl; }
}
