// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success;
    public OperationResult(boolean success) { this.success = success; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    private final java.util.List<Object> successPkIds = new java.util.ArrayList<>();
    public java.util.List<Object> getSuccessPkIds() { return successPkIds; }
}
