// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.exception;

public class ErrorInfo {
    private String error;

    public ErrorInfo() { }
    public ErrorInfo(String error) { this.error = error; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
}
