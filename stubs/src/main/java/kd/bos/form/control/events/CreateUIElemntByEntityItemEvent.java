// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

/** An entity item dropped into a designer container: the item and the container, as the client sends them. */
public class CreateUIElemntByEntityItemEvent extends EventObject {
    private final Map<String, Object> item;
    private final Map<String, Object> container;

    public CreateUIElemntByEntityItemEvent(Object source, Map<String, Object> item, Map<String, Object> container) {
        super(source);
        this.item = item;
        this.container = container;
    }

    public Map<String, Object> getItem() { return item; }
    public Map<String, Object> getContainer() { return container; }
}
