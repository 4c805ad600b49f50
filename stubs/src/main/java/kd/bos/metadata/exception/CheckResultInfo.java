// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.exception;

/** The result of a check: success, or the error found. */
public class CheckResultInfo {
    private boolean success = true;
    private ErrorInfo info;

    public CheckResultInfo() { }
    public CheckResultInfo(boolean success) { this.success = success; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public ErrorInfo getInfo() { return info; }
    public void setInfo(ErrorInfo info) { this.info = info; }
}
