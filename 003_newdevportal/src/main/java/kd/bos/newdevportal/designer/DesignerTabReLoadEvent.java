/*
 * Reload event that carries the parameters for reopening the tab; params is fixed when the event
 * is built, while force starts false and can be set later by the sender or a handler.
 */
package kd.bos.newdevportal.designer;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 重新加载页签：带上重新打开页签用的参数
 */
public class DesignerTabReLoadEvent extends DesignerTabEvent {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> params;
    private boolean force;

    public DesignerTabReLoadEvent(Object source, IFormView mainDesignView, Map<String, Object> params) {
        super(source, mainDesignView);
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
