// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** A click on an item of the designer's toolbar, with the parameters the client sends. */
public class DesignerBarEvent extends java.util.EventObject {
    private final DesignerBarAction actionId;
    private final String barItemKey;
    private final java.util.Map<String, Object> param;
    public DesignerBarEvent(Object source, DesignerBarAction actionId, String barItemKey) { this(source, actionId, barItemKey, new java.util.HashMap<>()); }
    public DesignerBarEvent(Object source, DesignerBarAction actionId, String barItemKey, java.util.Map<String, Object> param) {
        super(source);
        this.actionId = actionId;
        this.barItemKey = barItemKey;
        this.param = param;
    }
    public DesignerBarAction getActionId() { return actionId; }
    public String getBarItemKey() { return barItemKey; }
    public java.util.Map<String, Object> getParam() { return param; }
}
