// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

/** A metadata's texts in one language, as stored beside it. */
public class DesignMetaL extends AbstractDesignMeta {
    private String localeId;
    private String name;
    private String description;
    public String getLocaleId() { return localeId; }
    public void setLocaleId(String localeId) { this.localeId = localeId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
