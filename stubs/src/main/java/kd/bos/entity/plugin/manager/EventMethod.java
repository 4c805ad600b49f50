// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.plugin.manager;

/** A plug-in event method: its id and method name. */
public class EventMethod {
    private String id;
    private String methodName;

    public EventMethod(String id, String methodName) { this.id = id; this.methodName = methodName; }
    public String getId() { return id; }
    public String getMethodName() { return methodName; }
    public void setId(String id) { this.id = id; }
    public void setMethodName(String methodName) { this.methodName = methodName; }
}
