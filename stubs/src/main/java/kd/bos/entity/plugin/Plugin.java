// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.plugin;

/** A plug-in registered on a form. */
public class Plugin {
    /** Whether forms of the model type take script (KingScript) plug-ins: the store setting "plugin.kingscript.modeltypes". */
    public static boolean enableKingScript(String modelType) {
        for (String t : standin.Store.get().setting("plugin.kingscript.modeltypes", "").split(",")) if (t.trim().equals(modelType)) return true;
        return false;
    }
    private String className;
    private int type;
    private boolean enabled = true;
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
