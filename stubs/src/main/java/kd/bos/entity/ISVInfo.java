// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** The developer (ISV) record. */
public class ISVInfo extends kd.bos.isv.ISVInfo {
    private String type;
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
