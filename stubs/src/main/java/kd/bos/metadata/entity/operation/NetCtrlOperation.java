// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

public class NetCtrlOperation {
    private String groupId;
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    private String id;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    private boolean inherit;
    public boolean isInherit() { return inherit; }
    public void setInherit(boolean inherit) { this.inherit = inherit; }
    private String key;
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    private String operationKey;
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
