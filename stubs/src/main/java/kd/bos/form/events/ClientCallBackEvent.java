// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;
import java.util.EventObject;

/** The client's call back after the delay a plug-in asked for. */
public class ClientCallBackEvent extends java.util.EventObject {
    private final String name;
    public ClientCallBackEvent(Object source, String name) { super(source); this.name = name; }
    public String getName() { return name; }
}
