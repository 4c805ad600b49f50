// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.HashMap;
import java.util.Map;

/** A click on an item of the designer's toolbar, with the client's parameters. */
public class DesignerBarEvent extends java.util.EventObject {
    private DesignerBarAction actionId;
    private String barItemKey;
    private Map<String, Object> param = new HashMap<>();
    public DesignerBarEvent(Object source, DesignerBarAction actionId, String barItemKey) { super(source); this.actionId = actionId; this.barItemKey = barItemKey; }
    /** An event the server makes itself (its source is the server). */
    public DesignerBarEvent() { super("server"); }
    public DesignerBarAction getActionId() { return actionId; }
    public String getBarItemKey() { return barItemKey; }
    public void setActionId(DesignerBarAction actionId) { this.actionId = actionId; }
    public void setBarItemKey(String barItemKey) { this.barItemKey = barItemKey; }
    public Map<String, Object> getParam() { return param; }
    public void setParam(Map<String, Object> param) { this.param = param; }
}
