// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import kd.bos.metadata.deploy.DeployMetadata;

/** Reads deployable metadata from its file text (kept as the content). */
public class DcxmlSerializer {
    private final Object binder;
    private boolean ignorePk;
    public DcxmlSerializer(Object binder) { this.binder = binder; }
    public void setColloctionIgnorePKValue(boolean ignore) { this.ignorePk = ignore; }
    public Object deserializeFromString(String text, Object target) {
        DeployMetadata m = new DeployMetadata();
        m.setContent(text);
        return m;
    }
}
