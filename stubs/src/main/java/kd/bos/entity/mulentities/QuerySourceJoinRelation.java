// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.mulentities;

/** A join of two entities of a query (by their aliases) with its join type and conditions. */
public class QuerySourceJoinRelation {
    private String id;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    private String entityNumber;
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    private String relEntityNumber;
    public String getRelEntityNumber() { return relEntityNumber; }
    public void setRelEntityNumber(String relEntityNumber) { this.relEntityNumber = relEntityNumber; }
    private String joinType;
    public String getJoinType() { return joinType; }
    public void setJoinType(String joinType) { this.joinType = joinType; }
    private java.util.List<QSConditionRow> condition = new java.util.ArrayList<>();
    public java.util.List<QSConditionRow> getCondition() { return condition; }
    public void setCondition(java.util.List<QSConditionRow> condition) { this.condition = condition; }
    public void addCondition(QSConditionRow row) { condition.add(row); }
}
