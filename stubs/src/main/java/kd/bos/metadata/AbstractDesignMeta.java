// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

/** A metadata as it is stored: its id, number and design XML. */
public abstract class AbstractDesignMeta {
    private String id;
    private String number;
    private String dataXml;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getDataXml() { return dataXml; }
    public void setDataXml(String dataXml) { this.dataXml = dataXml; }
    private String parentId;
    private String masterId;
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }
}
