// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.filter;

/** A custom filter column on base data: the entity it lists. */
public class CustomBaseDataFilterColumnAp extends CommonFilterColumnAp {
    private String baseEntityId;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
}
