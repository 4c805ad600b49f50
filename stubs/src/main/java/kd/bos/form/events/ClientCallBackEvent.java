// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.EventObject;

/** The client's call back, asked for by addClientCallBack, after its time. */
public class ClientCallBackEvent extends EventObject {
    private final String name;
    public ClientCallBackEvent(Object source, String name) { super(source); this.name = name; }
    public String getName() { return name; }
}
