// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.filter;

/** A common filter column on a base data field. */
public class CommonBaseDataFilterColumnAp extends CommonFilterColumnAp {
    private String baseEntityId;
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
}
