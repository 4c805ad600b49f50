// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.domainmodel;

/** How metadata is read: its language, and whether inherit flags and default values are written. */
public class DomainModelBinder {
    private String lcId;
    private boolean writeInheritFlag;
    private boolean serializeDefaultValue;
    public void setLCId(String lcId) { this.lcId = lcId; }
    public String getLCId() { return lcId; }
    public void setWriteInheritFlag(boolean v) { writeInheritFlag = v; }
    public void setSerializeDefaultValue(boolean v) { serializeDefaultValue = v; }
}
