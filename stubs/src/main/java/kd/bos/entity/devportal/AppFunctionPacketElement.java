// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

/** A function group (unit) of an app. */
public class AppFunctionPacketElement {
    private String id;
    private LocaleString name = new LocaleString();
    private String type;
    private String parentId = " ";
    private short seq;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public short getSeq() { return seq; }
    public void setSeq(long seq) { this.seq = seq; }
    private String number;
    private String description;
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public void setSeq(short seq) { this.seq = seq; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
