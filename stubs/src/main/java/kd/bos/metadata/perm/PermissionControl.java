// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.perm;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** An entity's permission control: function permission, data permission, anonymous users. */
public class PermissionControl {
    private boolean controlFunction;
    private boolean forbidDataPerm;
    private boolean anonymousUserControl;
    private String id;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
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
