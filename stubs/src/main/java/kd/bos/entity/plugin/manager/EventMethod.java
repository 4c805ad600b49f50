// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.plugin.manager;

/** An event method a plug-in may handle. */
public class EventMethod {
    private String id;
    private String methodName;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getMethodName() { return methodName; }
    public void setMethodName(String methodName) { this.methodName = methodName; }
}
