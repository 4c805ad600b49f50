// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.deploy;

/** Deployable metadata read from a file: its content. */
public class DeployMetadata {
    private String content;
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public static kd.bos.metadata.domainmodel.DomainModelBinder getDCBinder() { return new kd.bos.metadata.domainmodel.DomainModelBinder(null); }
}
