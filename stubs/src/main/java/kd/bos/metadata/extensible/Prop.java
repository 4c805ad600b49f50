// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.extensible;

/** A property of an element and its extension lock. */
public class Prop {
    private String id;
    private ExtLockTypeEnum lockType = ExtLockTypeEnum.unlock;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public ExtLockTypeEnum getLockType() { return lockType; }
    public void setLockType(ExtLockTypeEnum lockType) { this.lockType = lockType; }
}
