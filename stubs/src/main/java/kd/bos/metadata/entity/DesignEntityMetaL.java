// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

public class DesignEntityMetaL {
    private String localeId;
    private String dataXml;
    public String getLocaleId() { return localeId; }
    public void setLocaleId(String localeId) { this.localeId = localeId; }
    public String getDataXml() { return dataXml; }
    public void setDataXml(String dataXml) { this.dataXml = dataXml; }
}
