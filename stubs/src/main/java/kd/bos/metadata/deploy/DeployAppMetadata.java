// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.deploy;

/** A deploy package of an app metadata. */
public class DeployAppMetadata extends DeployMetadata {
    public static kd.bos.metadata.domainmodel.DomainModelBinder getDCBinder() { return DeployMetadata.getDCBinder(); }
    private boolean multilanguage = true;
    public boolean isMultilanguage() { return multilanguage; }
    public void setMultilanguage(boolean multilanguage) { this.multilanguage = multilanguage; }
}
