// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.mulentities;

/** A field the query selects: its full alias (entity alias.property path) and shown name. */
public class QuerySelectField {
    private String id;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    private String alias;
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    private String displayName;
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    private kd.bos.dataentity.entity.LocaleString localeDisplayName;
    public kd.bos.dataentity.entity.LocaleString getLocaleDisplayName() { return localeDisplayName; }
    public void setLocaleDisplayName(kd.bos.dataentity.entity.LocaleString localeDisplayName) { this.localeDisplayName = localeDisplayName; }
}
