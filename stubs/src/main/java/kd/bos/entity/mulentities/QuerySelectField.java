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
    /** The shown name: the locale value of the one multi-language display name. */
    public String getDisplayName() { return localeDisplayName == null ? null : localeDisplayName.getLocaleValue(); }
    public void setDisplayName(String displayName) { this.localeDisplayName = new kd.bos.dataentity.entity.LocaleString(displayName); }
    private kd.bos.dataentity.entity.LocaleString localeDisplayName;
    public kd.bos.dataentity.entity.LocaleString getLocaleDisplayName() { return localeDisplayName; }
    public void setLocaleDisplayName(kd.bos.dataentity.entity.LocaleString localeDisplayName) { this.localeDisplayName = localeDisplayName; }
}
