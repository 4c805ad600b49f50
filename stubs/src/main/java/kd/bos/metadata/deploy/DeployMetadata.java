// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;

/** A deploy package of a metadata: its id, master id and design metadata. */
public class DeployMetadata {
    private String id;
    private String masterId;
    private List<AbstractDesignMeta> designMetas = new ArrayList<>();
    public static kd.bos.metadata.domainmodel.DomainModelBinder getDCBinder() { return new kd.bos.metadata.domainmodel.DomainModelBinder(null); }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }
    public List<AbstractDesignMeta> getDesignMetas() { return designMetas; }
    public void setDesignMetas(List<AbstractDesignMeta> designMetas) { this.designMetas = designMetas; }
    private long version;
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
    /** The package as a deploy file (XML) of that name. */
    public DeployFile toDeployFile(String fileName) { return new DeployFile(fileName, new kd.bos.dataentity.serialization.DcxmlSerializer(getDCBinder()).serializeToString(this, null)); }
    private String content;
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    private String bizappId;
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
}
