// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.mulentities;

/** A sort field of a query: its alias and asc/desc. */
public class QuerySortField {
    private String alias;
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    private String displayName;
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    private String sortType;
    public String getSortType() { return sortType; }
    public void setSortType(String sortType) { this.sortType = sortType; }
}
