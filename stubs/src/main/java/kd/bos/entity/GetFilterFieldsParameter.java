// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** Which filter columns of an entity type to give. */
public class GetFilterFieldsParameter {
    final MainEntityType entityType;
    boolean needFieldCompareType;
    boolean needBasedataIdField;
    public GetFilterFieldsParameter(MainEntityType entityType) { this.entityType = entityType; }
    public void setNeedMulBasedataField(boolean need) { }
    public void setNeedFieldCompareType(boolean need) { this.needFieldCompareType = need; }
    public void setbCompatibleProductMode(boolean mode) { }
    public void setNeedBasedataIdField(boolean need) { this.needBasedataIdField = need; }
}
