// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

/** A list of chosen items (value, text) with remove and remove-all buttons. */
public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener l) { removeListeners.add(l); }
    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener l) { removeAllListeners.add(l); }
    public void addItem(ValueTextItem item) { items.add(item); record("items", items); }
    /** Adds the items whose values the list does not hold yet. */
    public void addItems(List<ValueTextItem> list) {
        for (ValueTextItem item : list) if (items.stream().noneMatch(i -> java.util.Objects.equals(i.getValue(), item.getValue()))) items.add(item);
        record("items", items);
    }
    public void removeItem(String value) { items.removeIf(i -> value.equals(i.getValue())); record("items", items); }
    public void removeAllItems() { items.clear(); record("items", items); }
    public List<ValueTextItem> getItems() { return items; }

    /** A user's click on an item's remove button (value), or on remove-all (null). */
    public void removeClick(String value) {
        // the client drops the item (or all items) before the listeners hear of it
        if (value == null) items.clear(); else items.removeIf(i -> value.equals(i.getValue()));
        record("items", items);
        F7SelectedListRemoveEvent e = new F7SelectedListRemoveEvent(this, value);
        for (F7SelectedListRemoveListener l : new ArrayList<>(value == null ? removeAllListeners : removeListeners)) l.RemoveClick(e);
    }
}
