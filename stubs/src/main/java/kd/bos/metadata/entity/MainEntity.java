// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** The header entity of a form's metadata. */
public class MainEntity extends Entity<Object, Object> {
    private String mainOrg;

    public String getMainOrg() { return mainOrg; }
    public void setMainOrg(String mainOrg) { this.mainOrg = mainOrg; }
}
