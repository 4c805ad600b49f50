// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

public class QueryEntity extends MainEntity {
    private String entityName;
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
}
