// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

public class IFrameMessage {
    private Object content;
    private String origin;
    private String type;
    public Object getContent() { return content; }
    public void setContent(Object content) { this.content = content; }
    public String getOrigin() { return origin; }
    public void setOrigin(String origin) { this.origin = origin; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
