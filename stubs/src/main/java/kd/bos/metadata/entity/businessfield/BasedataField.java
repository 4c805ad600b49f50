// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

public class BasedataField extends kd.bos.metadata.entity.commonfield.Field<Object> {
    private String baseEntityId;
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
}
