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
    private String fpk;
    private int type;
    /** The id of the script a script plug-in runs. */
    public String getFpk() { return fpk; }
    public void setFpk(String fpk) { this.fpk = fpk; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    private String scriptNumber;
    /** The number of the script a script plug-in runs (older registrations have none). */
    public String getScriptNumber() { return scriptNumber; }
    public void setScriptNumber(String scriptNumber) { this.scriptNumber = scriptNumber; }
}
