// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** A call of the designer client: an action id and its parameter. */
public class DesignerCallEvent extends java.util.EventObject {
    private final String actionId;
    private final Object param;
    public DesignerCallEvent(Object source, String actionId, Object param) { super(source); this.actionId = actionId; this.param = param; }
    public String getActionId() { return actionId; }
    public Object getParam() { return param; }
}
