// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.filter;

/** A scheme filter column on a base data field. */
public class SchemeBaseDataFilterColumnAp extends SchemeFilterColumnAp {
    private String baseEntityId;
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
}
