// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

/** A list box: its items, the active item and its click listeners. */
public class Listbox extends Control {
    private final List<ListboxClickListener> listboxListeners = new ArrayList<>();
    private final List<ListboxItem> items = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        if (!listboxListeners.contains(listener)) listboxListeners.add(listener);
    }

    public void addItems(List<ListboxItem> newItems) {
        items.addAll(newItems);
        List<String> ids = new ArrayList<>();
        for (ListboxItem item : newItems) ids.add(item.getId());
        record("addItems", ids);
    }

    public void activeItem(String itemId) { record("activeItem", itemId); }

    /** A click on an item: the listeners hear it. */
    public void listboxClick(String itemId) {
        for (ListboxClickListener l : new ArrayList<>(listboxListeners)) l.listboxClick(new ListboxEvent(this, itemId));
    }
}
