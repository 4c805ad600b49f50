// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

/** A function packet (business unit) of an app: a row of bos_devp_metadataunit. */
public class AppFunctionPacketElement {
    private String id;
    private String number;
    private LocaleString name = new LocaleString();
    private String parentId = " ";
    private short seq;
    private String type;
    private LocaleString description;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public short getSeq() { return seq; }
    public void setSeq(short seq) { this.seq = seq; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
}
