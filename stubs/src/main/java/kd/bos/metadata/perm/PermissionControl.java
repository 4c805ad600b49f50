// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.perm;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Whether an entity's functions, data and anonymous users are under permission control. */
public class PermissionControl {
    private boolean controlFunction;
    private boolean forbidDataPerm;
    private boolean anonymousUserControl;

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
