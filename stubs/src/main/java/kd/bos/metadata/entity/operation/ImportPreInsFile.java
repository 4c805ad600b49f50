// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

/** A preset import file and whether it is enabled. */
public class ImportPreInsFile {
    private String file;
    private boolean enabled;

    public ImportPreInsFile() { }
    public ImportPreInsFile(String file, boolean enabled) { this.file = file; this.enabled = enabled; }
    public String getFile() { return file; }
    public void setFile(String file) { this.file = file; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
