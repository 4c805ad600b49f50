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
    private String itemId;
    private String propertyName;
    private String type;
    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public String getPropertyName() { return propertyName; }
    public void setPropertyName(String propertyName) { this.propertyName = propertyName; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
