// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** The delete operation: the operation after it, the list delete scope, reference check of drafts. */
public class DelParameter extends OperationParameter {
    private String operationKey;
    @SimplePropertyAttribute(name = "OperationKey")
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(Object v) { this.operationKey = v == null ? null : v.toString(); }
    private String listDelScope;
    @SimplePropertyAttribute(name = "ListDelScope")
    public String getListDelScope() { return listDelScope; }
    public void setListDelScope(Object v) { this.listDelScope = v == null ? null : v.toString(); }
    private boolean draftValidReference;
    @SimplePropertyAttribute(name = "DraftValidReference")
    public boolean isDraftValidReference() { return draftValidReference; }
    public void setDraftValidReference(Boolean v) { this.draftValidReference = Boolean.TRUE.equals(v); }
}
