/*
 * Close event for a tab or for the whole designer; the force flag is set when the event is built,
 * a handler can change it, and it tells tab plugins to drop unsynced changes.
 */
package kd.bos.newdevportal.designer;

import kd.bos.form.IFormView;

/**
 * 关闭页签（或关闭设计器）：强制关闭时页签不再提交未同步的修改
 */
public class DesignerTabCloseEvent extends DesignerTabEvent {
    private static final long serialVersionUID = 1L;

    private boolean force;

    public DesignerTabCloseEvent(Object source, IFormView mainDesignView, boolean force) {
        super(source, mainDesignView);
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
