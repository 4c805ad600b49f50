// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;
import kd.bos.metadata.AbstractDesignMeta;

public class DesignEntityMeta extends kd.bos.metadata.DesignMeta {

    private String id;
    private long version;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
}
