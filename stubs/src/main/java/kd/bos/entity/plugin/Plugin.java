// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.plugin;

/** A plug-in of a form's runtime configuration: its class (or script), type (0 Java, 1 script) and whether it is on. */
public class Plugin {
    private String className;
    private int type;
    private boolean enabled = true;
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    /** Whether the script platform is on for forms of this model type: the store's setting "kingscript.enable" (default off). */
    public static boolean enableKingScript(String modelType) {
        return Boolean.parseBoolean(standin.Store.get().setting("kingscript.enable", "false"));
    }
}
