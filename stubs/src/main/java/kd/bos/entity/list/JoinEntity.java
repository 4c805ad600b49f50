// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.list;

public class JoinEntity {
    private String alias;
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    private String displayName;
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    private String entityName;
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    private String fKProperty;
    public String getFKProperty() { return fKProperty; }
    public void setFKProperty(String fKProperty) { this.fKProperty = fKProperty; }
    private String property;
    public String getProperty() { return property; }
    public void setProperty(String property) { this.property = property; }
    private String includeFieldNames;
    public String getIncludeFieldNames() { return includeFieldNames; }
    public void setIncludeFieldNames(String includeFieldNames) { this.includeFieldNames = includeFieldNames; }
    private boolean multiRow;
    public boolean isMultiRow() { return multiRow; }
    public void setMultiRow(boolean multiRow) { this.multiRow = multiRow; }
}
