// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.plugin.manager;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** The event methods plug-ins may handle: the store's rows "bos_eventmethod" (id, methodname). */
public class EventMethodTypes {
    public static EventMethod getEventMethod(String id) {
        EventMethod m = new EventMethod();
        m.setId(id);
        DynamicObject row = Store.get().find("bos_eventmethod", id);
        m.setMethodName(row == null ? null : row.getString("methodname"));
        return m;
    }
}
