// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** The developer (ISV) record. */
public class ISVInfo extends kd.bos.isv.ISVInfo {
    private String type;
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    private String id;
    private String name;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
