// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.plugin.manager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** The event methods of form plug-ins: the public methods of the form plug-in base, by name. */
public class EventMethodTypes {
    public static EventMethod getEventMethod(String id) {
        for (Method m : kd.bos.form.plugin.AbstractFormPlugin.class.getMethods()) {
            if (m.getName().equalsIgnoreCase(id) && !Modifier.isStatic(m.getModifiers())) return new EventMethod(id, m.getName());
        }
        return null;
    }
}
