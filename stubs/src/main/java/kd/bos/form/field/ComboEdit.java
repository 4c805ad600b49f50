// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private final List<ComboItem> items = new ArrayList<>();
    public void setComboItems(List<ComboItem> items) { this.items.clear(); this.items.addAll(items); record("items", items); }
    public List<ComboItem> getComboItems() { return items; }
}
