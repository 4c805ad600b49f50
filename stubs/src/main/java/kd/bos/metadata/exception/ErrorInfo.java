// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.exception;

/** A build error of a metadata: its level (2 = error, else warning), element and text. */
public class ErrorInfo {
    private int level;
    private String elementId;
    private String error;

    public ErrorInfo() { }
    public ErrorInfo(int level, String elementId, String error) { this.level = level; this.elementId = elementId; this.error = error; }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public String getElementId() { return elementId; }
    public void setElementId(String elementId) { this.elementId = elementId; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public ErrorInfo(String error) { this.error = error; }
}
