// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mutex.impl;

/** A mutex lock asked for: the data object, its entity and operation, and the lock's group. */
public class MutexLockInfo {
    private final String dataObjId;
    private final String entityKey;
    private final String operationKey;
    private final String groupId;

    public MutexLockInfo(String dataObjId, String netCtrlId, String billNo, String entityKey, String operationKey,
            boolean isStrict, String groupId) {
        this.dataObjId = dataObjId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.groupId = groupId;
    }

    public String getDataObjId() { return dataObjId; }
    public String getEntityKey() { return entityKey; }
    public String getOperationKey() { return operationKey; }
    public String getGroupId() { return groupId; }
}
