// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on an item of a list box. */
public class ListboxEvent extends EventObject {
    private final String itemId;

    public ListboxEvent(Object source, String itemId) {
        super(source);
        this.itemId = itemId;
    }

    public String getItemId() { return itemId; }
}
