// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

/** Controls added in a designer: the client's parameters (operations, data). */
public class AfterAddControlEvent extends EventObject {
    private final Map<String, Object> params;

    public AfterAddControlEvent(Object source, Map<String, Object> params) { super(source); this.params = params; }

    public Map<String, Object> getParams() { return params; }
}
