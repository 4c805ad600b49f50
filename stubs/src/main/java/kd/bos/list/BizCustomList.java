// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;

/** A custom list control whose rows the plug-in supplies. */
public class BizCustomList extends Control {
    private final List<IFormPlugin> listeners = new ArrayList<>();
    public void addCustomListListener(IFormPlugin listener) { listeners.add(listener); }
    /** A user's action on an item of the list: the operation and the item's data (JSON), heard as an item click. */
    public void itemClick(String operation, String itemJson) {
        for (IFormPlugin l : new ArrayList<>(listeners)) {
            if (l instanceof kd.bos.form.control.events.ItemClickListener) {
                ((kd.bos.form.control.events.ItemClickListener) l).itemClick(new kd.bos.form.control.events.ItemClickEvent(this, itemJson, operation));
            }
        }
    }
}
