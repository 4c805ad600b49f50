// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** A click on an item of the designer's toolbar. */
public class DesignerBarEvent extends java.util.EventObject {
    private final DesignerBarAction actionId;
    private final String barItemKey;
    public DesignerBarEvent(Object source, DesignerBarAction actionId, String barItemKey) { super(source); this.actionId = actionId; this.barItemKey = barItemKey; }
    public DesignerBarAction getActionId() { return actionId; }
    public String getBarItemKey() { return barItemKey; }
}
