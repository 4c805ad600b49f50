// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.EventObject;

/** The client's call back, asked for by addClientCallBack, after its time. */
public class ClientCallBackEvent extends EventObject {
    private final String name;
    public ClientCallBackEvent(Object source, String name) { super(source); this.name = name; }
    public String getName() { return name; }
    private java.util.Map<String, Object> param = new java.util.HashMap<>();
    public java.util.Map<String, Object> getParam() { return param; }
    public void setParam(java.util.Map<String, Object> param) { this.param = param; }
}
