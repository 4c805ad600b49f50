// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

/** A designed form or entity as a deployed file holds it: with its developer and development type. */
public abstract class DesignMeta extends AbstractDesignMeta {
    private String isv;
    private String devType;
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
}
