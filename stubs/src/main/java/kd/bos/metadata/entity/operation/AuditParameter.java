// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** The audit operation: the status field and value it sets, the comment field. */
public class AuditParameter extends OperationParameter {
    private String statusFieldId;
    @SimplePropertyAttribute(name = "StatusFieldId")
    public String getStatusFieldId() { return statusFieldId; }
    public void setStatusFieldId(Object v) { this.statusFieldId = v == null ? null : v.toString(); }
    private String value;
    @SimplePropertyAttribute(name = "Value")
    public String getValue() { return value; }
    public void setValue(Object v) { this.value = v == null ? null : v.toString(); }
    private String commentFieldId;
    @SimplePropertyAttribute(name = "CommentFieldId")
    public String getCommentFieldId() { return commentFieldId; }
    public void setCommentFieldId(Object v) { this.commentFieldId = v == null ? null : v.toString(); }
}
