// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

/** A designed metadata object (form, entity, app ...): its id and the business app it belongs to. */
public abstract class AbstractMetadata {
    private String id;
    private String bizappId;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
}
