// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** A combo field: the items set on it. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> items = new ArrayList<>();
    public void setComboItems(List<ComboItem> items) { this.items = items; record("comboItems", items); }
    public List<ComboItem> getComboItems() { return items; }
}
