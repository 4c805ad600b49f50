// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

/** A plug-in registered on a form or an operation. */
public class Plugin {
    private String className;
    private String description;
    private boolean enabled = true;
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
