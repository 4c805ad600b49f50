// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.validation;

public class RefOtherOpValidation extends AbstractValidation {
    private String operationKey;

    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
