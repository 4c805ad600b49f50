// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.query.fulltext;

/** A full-text index: an entity and the fields it indexes (comma separated). */
public class FullTextIndex {
    private final String entityName;
    private final String selectFields;
    private Long id;

    public FullTextIndex(String entityName, String selectFields) {
        this.entityName = entityName;
        this.selectFields = selectFields;
    }

    public String getEntityName() { return entityName; }
    public String getSelectFields() { return selectFields; }
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
}
