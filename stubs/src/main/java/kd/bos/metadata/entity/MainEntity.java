// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** The main entity of an entity's metadata. */
public class MainEntity extends Entity<Object, Object> {
    private String mainOrg;

    public String getMainOrg() { return mainOrg; }
    public void setMainOrg(String mainOrg) { this.mainOrg = mainOrg; }
}
