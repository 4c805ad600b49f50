// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.botp;

/** A BOTP rule as it is stored, with the app that owns it. */
public class DesignWriteBackRuleMeta extends kd.bos.metadata.AbstractDesignMeta {
    private String bizappId;
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
}
