// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

/** Says which plug-in (by class name) hears that a child form closed, and under which action id. */
public class CloseCallBack {
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin instanceof String ? (String) plugin : plugin.getClass().getName(), actionId);
    }
    public CloseCallBack(String className, String actionId) { this.className = className; this.actionId = actionId; }
    public String getClassName() { return className; }
    public String getActionId() { return actionId; }
    private String controlKey;

    /** The control (e.g. a designer) whose callback this is, or null for the form's plug-ins. */
    public String getControlKey() { return controlKey; }
    public void setControlKey(String controlKey) { this.controlKey = controlKey; }
}
