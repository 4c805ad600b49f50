// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

/** A plug-in registered on a form: its class (or script, by its id), whether it is on. */
public class Plugin {
    private String className;
    private String fpk;
    private boolean enabled = true;
    private int type;

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    /** The id of the script a script plug-in runs. */
    public String getFpk() { return fpk; }
    public void setFpk(String fpk) { this.fpk = fpk; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
