// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field<Object> {
    private String baseEntityId;
    /** The id of the entity bound to the attachments. */
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
}
