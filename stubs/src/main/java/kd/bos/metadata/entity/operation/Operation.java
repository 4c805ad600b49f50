// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

public class Operation extends kd.bos.metadata.AbstractElement {
    private String operationType;
    public String getOperationType() { return operationType; }
    public void setOperationType(String operationType) { this.operationType = operationType; }
    private kd.bos.metadata.entity.operation.EntryOpParameter parameter;
    public kd.bos.metadata.entity.operation.EntryOpParameter getParameter() { return parameter; }
    public void setParameter(kd.bos.metadata.entity.operation.EntryOpParameter parameter) { this.parameter = parameter; }
}
